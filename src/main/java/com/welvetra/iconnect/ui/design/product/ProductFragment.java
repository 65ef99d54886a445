/*
 * Builds a product-design screen: the user picks a controller model from a server-fetched list,
 * which loads that model's background image, then places at most one text label and one gallery
 * image on a zoom-and-move container. onCreateView reads the screen density, inflates the layout,
 * wires the controls in initView and starts the model-list request, whose response fills the
 * shared list that the model spinner reads by position. The text and logo views are held in fields
 * that the font, color, bold and zoom controls adjust, that one shared delete dialog removes
 * according to isText, and that clearing resets to null. Saving renders the design area to a
 * bitmap and writes it into the device image collection.
 */
package com.welvetra.iconnect.ui.design.product;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.example.viewbind.ListViewAdapter;
import com.welvetra.iconnect.Config;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.application.MyApplication;
import com.welvetra.iconnect.ui.LogoRectView;
import com.welvetra.iconnect.ui.ZoomAndMoveFrameLayout;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.DensityUtil;
import com.welvetra.iconnect.utils.ImageUtils;
import com.welvetra.iconnect.utils.OkhttpUtil;
import com.welvetra.iconnect.utils.ToastUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for the add-logo, add-text, save and clear buttons registered in
 * initView.
 */
public class ProductFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout rv_design;
    private ZoomAndMoveFrameLayout container;
    private LinearLayout llTextColorShow;
    private SeekBar sbZoom;
    private EditText editText;
    private AlertDialog alertDialog;
    private Spinner fontSpinner,typeFaceSpinner, spController;
    private FrameLayout.LayoutParams textParams;
    /**
     * Controller models from the server, one map per model with "value" (name shown in the
     * spinner) and "image" (background loaded by Glide); the spinner adapter and its selection
     * listener both index this same list by position.
     */
    private final List<Map<String, String>> list = new ArrayList<>();
    /**
     * Natural pixel size of the picked logo; the zoom bar scales from these, so zooming has no
     * useful effect until a logo has been decoded.
     */
    private int logo_width, logo_height;
    private LogoRectView logoRectView = null;
    private TextView textView = null;
    /**
     * isText tells the shared delete dialog which overlay to remove, and isTextBold is kept so a
     * text label created later starts with the current bold state.
     */
    private boolean isText = false, isTextBold = false;
    private TextView tvBold = null;
    /**
     * Screen density in dots per inch, used by setTextSize to turn a point size into pixels.
     */
    private int dpi = 0;
    private MyApplication myApplication;
    public static boolean move = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The density is stored before the views are wired because setTextSize multiplies by it.
        DisplayMetrics metric = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        dpi = metric.densityDpi;
        Log.e("111111111", dpi + "");
        View rootView = inflater.inflate(R.layout.fragment_product, container, false);
        myApplication = (MyApplication) requireActivity().getApplication();
        initView(rootView);
        // Started after initView because the response handler fills spController and list, which
        // initView sets up.
        sendForControllerModelList();
        return rootView;
    }

    private void initView(View root) {
        // Built first because both the container's double-click and the logo's double-click show
        // this same dialog.
        initAlertDialog();
        // Shared layout for the text label: wrap its content and center it in the container, so
        // new text starts in the middle.
        textParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;

        spController = root.findViewById(R.id.spinner_controller);
        rv_design = root.findViewById(R.id.rv_design);
        editText = root.findViewById(R.id.info_text);
        root.findViewById(R.id.add_logo).setOnClickListener(this);
        root.findViewById(R.id.add_tex).setOnClickListener(this);
        root.findViewById(R.id.save_design).setOnClickListener(this);
        root.findViewById(R.id.clear_design).setOnClickListener(this);

        spController.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes list, the same list behind the SimpleAdapter, so the loaded
                // background matches the chosen model.
                Glide.with(requireContext())
                        .applyDefaultRequestOptions(Config.options).load(list.get(i).get("image")).into((ImageView) root.findViewById(R.id.iv_bg));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        container = root.findViewById(R.id.mfl_container);

        // A double-click anywhere on the container is taken as a request to delete the text, so
        // isText is set before the dialog opens.
        container.setDoubleClickListener(()->{
            isText = true;
            alertDialog.setTitle(getString(R.string.delete_text));
            alertDialog.show();
        });
        container.setOnClickListener(v -> {
        });

        tvBold = root.findViewById(R.id.tvBold);
        tvBold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips even when there is no text yet, so the next label is created in
                // this state; the tvBold label is bolded too and acts as an on/off indicator.
                isTextBold = !isTextBold;
                if(textView!=null){
                    textView.getPaint().setFakeBoldText(isTextBold);
                    textView.postInvalidate();
                }
                tvBold.getPaint().setFakeBoldText(isTextBold);
                tvBold.postInvalidate();
            }
        });

        fontSpinner = root.findViewById(R.id.sp_font_size);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item,
                getResources().getStringArray(R.array.fontSize));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        fontSpinner.setAdapter(adapter);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                setTextSize(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        typeFaceSpinner = root.findViewById(R.id.sp_typeface);
        ArrayAdapter<String> adapter_face = new ArrayAdapter<>(requireContext(), R.layout.spinner_item,
                getResources().getStringArray(R.array.typeFaceArray));
        adapter_face.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeFaceSpinner.setAdapter(adapter_face);
        typeFaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                setTextTypeFace(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        root.findViewById(R.id.llTextColorSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColorDialog(requireContext(), R.array.textColorArray);
            }
        });

        llTextColorShow = root.findViewById(R.id.llTextColorShow);


        // The progress value is a percentage of the logo's natural size, and 100 means natural
        // size.
        sbZoom = root.findViewById(R.id.sbZoom);
        sbZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, progress 50 on a 400x300 logo gives 200x150; the integer casts
                // truncate any fraction.
                float scalePrg = (float) progress / 100;
                int width = (int) (logo_width * scalePrg);
                int height = (int) (logo_height * scalePrg);
                System.out.println("sbZoom progress:" + progress);
                if (logoRectView != null) {
                    logoRectView.setWidthsAndHeight(width, height);
                }
            }
        });
    }

    /**
     * Position p stands for a point size of p + 4, converted to pixels as points * dpi / 72 in
     * integer arithmetic, then passed through DensityUtil.px2dip because the size is set in dip
     * units; for example, position 8 at 480 dpi gives 12 * 480 / 72 = 80 pixels.
     */
    private void setTextSize(int sizePosition) {
        if (textView != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    DensityUtil.px2dip(requireContext(), (sizePosition + 4) * dpi / 72));

        }
    }

    /**
     * Does nothing, including the swatch update, while there is no text label.
     */
    private void setTextColor(int selectedColor) {
        if (textView != null) {
            textView.setTextColor(selectedColor);
            llTextColorShow.setBackgroundColor(selectedColor);
        }
    }
    @SuppressLint("DefaultLocale")
    private void setTextTypeFace(int typeFacePosition) {

        String[] typefaces = getActivity().getResources().getStringArray(R.array.typeFaceTtfArray);
        if(typefaces!=null && typefaces.length>=1){
            if(typeFacePosition<0 || typeFacePosition>=typefaces.length){
                return;
            }
            if (textView != null) {
                // 根据fontPath创建Typeface
                Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),"fonts/"+ typefaces[typeFacePosition]);
                textView.setTypeface(typeface);
            }
        }



    }
    /**
     * Lists each color string with its name and a swatch, so every entry in the array must be
     * accepted by Color.parseColor or building the list throws.
     */
    public void selectColorDialog(Context mContext, int colorArray) {
        String[] str = mContext.getResources().getStringArray(colorArray);
        List<String> list = Arrays.asList(str);
        ListViewAdapter<String> listViewAdapter
                = new ListViewAdapter<String>(mContext, R.layout.item_text_color, list) {
            @Override
            protected void convert(ViewHolder holder, String s, int position) {
                holder.setText(R.id.tv_name, s);
                TextView tvColor = ((TextView) holder.getView(R.id.tv_color));
                tvColor.setBackgroundColor(Color.parseColor(s));
            }
        };
        AlertDialog mDialog = new AlertDialog.Builder(mContext)
                .setAdapter(listViewAdapter, (dialog, which) -> {

                }).create();
        mDialog.show();
        Window dialogWindow = mDialog.getWindow();
        Display d = requireActivity().getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高度
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.95); // 宽度设置为屏幕的0.95
        p.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(p);
        // Applies the picked color to the text label and closes the dialog; positions past the
        // array are ignored.
        listViewAdapter.setOnItemClickListener((view, position) -> {
            if (position < str.length) {
                setTextColor(Color.parseColor(str[position]));
            }
            mDialog.dismiss();

        });
    }

    /**
     * The negative button carries the delete action and the positive button only dismisses; which
     * overlay is removed depends on isText when the button is pressed.
     */
    private void initAlertDialog() {
        alertDialog = new AlertDialog.Builder(requireActivity()).setNegativeButton("确认", (dialog, which) -> {
            if (isText) {
                container.removeView(textView);
                textView = null;

            } else {
                container.removeView(logoRectView);
                logoRectView = null;
                // Resets zoom so the next logo starts at its natural size.
                sbZoom.setProgress(100);
            }
            dialog.dismiss();
        }).setPositiveButton("取消", (dialog, which) -> {
            dialog.dismiss();
        }).create();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_logo:
                gotoGallery();
                break;
            case R.id.add_tex:
                // Empty input is rejected with a toast and no label is created or changed.
                if (editText.getText().toString().equals("")) {
                    ToastUtil.showToast(requireContext(), getString(R.string.please_input_content));
                    return;
                }
                // The label is created only once and later clicks only replace its text; it is
                // assigned before the typeface, color and size helpers run because they skip a
                // null textView.
                if (textView == null) {
                    textView = new TextView(requireContext(), null);
                    // The first font is applied whatever the typeface spinner shows, while the
                    // size follows the font spinner's current position.
                    setTextTypeFace(0);
                    setTextColor(getResources().getColor(R.color.white));
                    textView.setLayoutParams(textParams);
                    textView.getPaint().setFakeBoldText(isTextBold);
                    textView.postInvalidate();
                    setTextSize(fontSpinner.getSelectedItemPosition());
                    container.addView(textView);
                }
                textView.setText(editText.getText().toString());
                break;
            case R.id.clear_design:
                AlertDialog.Builder clearDesignDialog = new AlertDialog.Builder(getActivity());
                clearDesignDialog.setMessage(getString(R.string.confirm_clear_design));
                clearDesignDialog.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                    @SuppressLint("UseRequireInsteadOfGet")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes both overlays at once; the fields are nulled so later adds
                        // create fresh views rather than reusing detached ones.
                        container.removeAllViews();
                        textView = null;
                        logoRectView = null;
                        dialog.dismiss();
                    }
                });
                clearDesignDialog.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                clearDesignDialog.create().show();
                break;
            case R.id.save_design:
                AlertDialog.Builder saveDesignDialog = new AlertDialog.Builder(getActivity());
                saveDesignDialog.setMessage(getString(R.string.confirm_save_design));
                saveDesignDialog.setPositiveButton(getString(R.string.confirm_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Renders rv_design at its current laid-out width and height into a
                        // bitmap.
                        Bitmap bitmap = ImageUtils.createViewBitmap(rv_design, rv_design.getWidth(), rv_design.getHeight());

                        // The name carries the current time to the second, so two saves within the
                        // same second get the same name.
                        String imageName = "Design_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".png";
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                        values.put(MediaStore.Images.Media.DESCRIPTION, imageName);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                        // Without the storage permission this only asks for it (request code 1)
                        // and saves nothing, so the user must press save again after granting.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {

                            try {
                                // Inserts a new image row, then writes the bitmap into it at
                                // quality 100; any exception along the way, including a failed
                                // insert, ends in the failure toast.
                                Uri uri = requireActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                OutputStream outputStream = requireActivity().getContentResolver().openOutputStream(uri);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.close();
                                // Before Android Q a media-scan broadcast is sent for the new
                                // image.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                    requireActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                }
                                ToastUtil.showToast(requireContext(), getString(R.string.save_success));
                            } catch (Exception e) {
                                ToastUtil.showToast(requireContext(), getString(R.string.save_failed));

                            }
                        }
                        dialog.dismiss();
                    }
                });
                saveDesignDialog.setNegativeButton(getString(R.string.confirm_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                saveDesignDialog.create().show();
                break;

        }
    }

    private void gotoGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,  /*选取图片*/null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 666 is the one onActivityResult checks for the picked image.
        startActivityForResult(intent, 666);
    }

    /**
     * Posts an empty form to load the controller models; both callbacks check getActivity() and
     * isAdded() because the fragment may be gone when the reply arrives, and UI work is posted
     * with runOnUiThread.
     */
    private void sendForControllerModelList() {

        RequestBody body = new FormBody.Builder().build();
        OkhttpUtil.use("https://203.0.113.10/battery/app/controllerModelList", body, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                e.printStackTrace();
                activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showNetErrorToast(requireContext()); });

            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                FragmentActivity activity = getActivity();
                if (activity == null) return;
                try {
                    // The whole body is read as a string; a null body throws and ends in the JSON
                    // error toast below.
                    String responseData = Objects.requireNonNull(response.body()).string();
                    System.out.println("sendForControllerModelList data:" + responseData);
                    JSONObject jsonObject = new JSONObject(responseData);

                    activity.runOnUiThread(() -> {
                        if (!isAdded()) return;
                        // Status 1 means success, with "data" holding objects that carry
                        // controllerModel and designBg; an object missing either field is skipped,
                        // and a missing array leaves the list and spinner unchanged.
                        if (jsonObject.optInt("status") == 1) {
                            JSONArray objectArray = jsonObject.optJSONArray("data");
                            if (objectArray == null) {
                            } else {
                                // Cleared before refilling so a repeated response does not
                                // duplicate models.
                                list.clear();
                                for (int i = 0; i < objectArray.length(); i++) {
                                    try {
                                        JSONObject childObject = objectArray.getJSONObject(i);
                                        Map<String, String> map = new HashMap<>();
                                        map.put("value", childObject.getString("controllerModel"));
                                        map.put("image", childObject.getString("designBg"));
                                        list.add(map);

                                    } catch (Exception e) {
                                    }
                                }

                                SimpleAdapter listAdapter = new SimpleAdapter(getContext(), list, R.layout.spinner_item, new String[]{"value"}, new int[]{android.R.id.text1});
                                listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spController.setAdapter(listAdapter);
                                // Selecting the first model fires the spinner listener, which
                                // loads that model's background.
                                if(list.size()>0){
                                    spController.setSelection(0);
                                }
                            }
                        } else {
                            // An AppUtils "lang" value of 1 picks the "msg" field; any other value
                            // picks "englishMsg".
                            String msg = AppUtils.getInt(getActivity(),"lang")==1 ? jsonObject.optString("msg"):jsonObject.optString("englishMsg");
                            if (msg != null) {
                                ToastUtil.showToast(requireContext(), msg);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> { if (isAdded()) ToastUtil.showJsonErrorToast(requireContext()); });

                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        if (logoRectView != null) {
                            container.removeView(logoRectView);
                            logoRectView = null;
                        }
                        // Zoom is reset while logoRectView is null, so the progress listener does
                        // not resize anything here.
                        sbZoom.setProgress(100);

                        if (logoRectView == null) {
                            logoRectView = new LogoRectView(requireContext());
                            logoRectView.setClickable(true);
                            // A double-click on the logo sets isText to false so the shared dialog
                            // removes the logo rather than the text.
                            logoRectView.setDoubleClickListener(() -> {

                                isText = false;
                                alertDialog.setTitle(getString(R.string.delete_logo));
                                alertDialog.show();

                            });
                            container.addView(logoRectView);

                        }

                        // The stream is decoded only to fill outWidth and outHeight; a missing
                        // file is ignored and leaves them unset.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        try {
                            //这里进行输入流初始化
                            InputStream inputStream = requireActivity().getContentResolver().openInputStream(uri);
                            BitmapFactory.decodeStream(inputStream, null, options);
                            inputStream.close();

                        } catch (FileNotFoundException e) {
                        }
                        // When decoding fails these stay at -1, BitmapFactory's value for an
                        // error, and the new view is left with no size or image.
                        logo_width = options.outWidth;
                        logo_height = options.outHeight;
                        if (logo_width > 0 && logo_height > 0) {
                            System.out.println("---=====img logo_width:" + logo_width + " logo_height:" + logo_height);
                            logoRectView.setWidthsAndHeight(logo_width, logo_height);
                            // Centers the logo; for example, a 1000x800 container and a 400x300
                            // logo give x = 300 and y = 250, and the offsets go negative when the
                            // logo is larger than the container.
                            int x = (container.getWidth() - logo_width) / 2;
                            int y = (container.getHeight() - logo_height) / 2;
                            logoRectView.setLeftAndTop(x, y);
                            // The content is opened a second time because the first stream was
                            // consumed by the decode; the drawable is set as the background, so it
                            // stretches to the view's size.
                            InputStream logoStream = requireActivity().getContentResolver().openInputStream(uri);
                            Drawable drawable = Drawable.createFromStream(logoStream, "");
                            logoStream.close();
                            logoRectView.setBackground(drawable);
                        } else {
                            System.out.println("img width:" + logo_width + " logo_height:" + logo_height);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
        }
    }
}
