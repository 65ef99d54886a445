/*
 * Shows the connected device's type, version and code, its connection status, and a list of
 * scanned Bluetooth devices. User actions go to the host activity in two ways: as
 * "ACTION_CONTROLL" broadcasts carrying a "ctype" extra, or as byte frames passed to send.
 * EventBus messages, handled on the main thread, refresh the list, end a search, hide the search
 * controls or update the status text. Device details flow from AnalysisUtils.curElements through
 * PersonViewModel's LiveData into the text views. The fragment registers with EventBus in
 * onCreateView and unregisters in onDestroy.
 */
package com.welvetra.iconnect.ui.person;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.example.viewbind.ListViewAdapter;
import com.welvetra.iconnect.BaseFragment;
import com.welvetra.iconnect.MainActivity;
import com.welvetra.iconnect.R;
import com.welvetra.iconnect.bean.MessageWrap;
import com.welvetra.iconnect.utils.AnalysisUtils;
import com.welvetra.iconnect.utils.AppUtils;
import com.welvetra.iconnect.utils.CRC16;
import com.welvetra.iconnect.utils.TcpClient;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PersonFragment extends BaseFragment {

    private PersonViewModel personViewModel;
    private TextView tvDeviceType,tvVersionCode,tvCode,tvStatus;
    private Button btReconnect,btRead;
    private Button btRecover;
    private LinearLayout llSearch,llList;
    private ListView listView;
    private ListViewAdapter listViewAdapter;
    /**
     * Index of the device row last tapped; -1 means no row is highlighted.
     */
    private int pos = -1;
    private ProgressBar progressBar;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        personViewModel =
                new ViewModelProvider(this).get(PersonViewModel.class);
        View root = inflater.inflate(R.layout.fragment_person, container, false);
        getData();
        // Registration lets onGetMessage receive posted MessageWrap events; onDestroy undoes it.
        EventBus.getDefault().register(this);

        tvDeviceType = root.findViewById(R.id.tv_device_type);
        tvVersionCode = root.findViewById(R.id.tv_version_code);
        tvCode = root.findViewById(R.id.tv_code);
        tvStatus = root.findViewById(R.id.tv_device_status);

        llSearch = root.findViewById(R.id.llSearch);
        llList = root.findViewById(R.id.ll_list);

        // A connectionType of 2 means status comes from TcpClient (see refressStatus), so the
        // Bluetooth search button and device list are hidden.
        int connectionType = AppUtils.getInt(getContext(), "connectionType");
        if(connectionType == 2){
            llSearch.setVisibility(View.GONE);
            llList.setVisibility(View.GONE);
        }

        // Search broadcasts "search_device", then shows the progress bar and disables the button
        // until a "finish" message re-enables it. progressBar is looked up at the end of
        // onCreateView, and a click can only run after that.
        llSearch.setOnClickListener(v -> {
            String action = "ACTION_CONTROLL";
            Intent intent = new Intent(action);
            intent.putExtra("ctype", "search_device");
            getActivity().sendBroadcast(intent);
            progressBar.setVisibility(View.VISIBLE);
            llSearch.setEnabled(false);
        });
        btRead = root.findViewById(R.id.bt_read);
        btRead.setOnClickListener(v -> {
            getData();
            getDeviceInfo();
        });
        btRecover = root.findViewById(R.id.bt_recover);
        btRecover.setOnClickListener(v -> {
            // The command is only sent after the user confirms; cancel just closes the dialog.
            new AlertDialog.Builder(getContext())
                    .setPositiveButton(getResources().getString(R.string.confirm), (dialog, which) -> {
                        //发送恢复出厂设置字节命令
                        byte[] b = new byte[]{0x01,0x06,(byte) 0x80,0x27,0x00,0x01};
                        // byteMergerAll joins the six command bytes with their CRC16 checksum into
                        // the frame that is logged as hex and sent.
                        byte[] array = byteMergerAll(b,CRC16.getCRC16(b));
                        Log.e("array", AnalysisUtils.bytesToHexString(array));
                        send(array);
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                    })
                    .setMessage(getResources().getString(R.string.recover_hint))
                    .create()
                    .show();
        });
        btReconnect = root.findViewById(R.id.bt_reconnect);
        btReconnect.setOnClickListener(v -> {
            // The cast assumes the host is MainActivity; any other host throws ClassCastException.
            MainActivity hostActivity = (MainActivity)requireActivity();
            hostActivity.reconnect();
        });

        // Pushes AnalysisUtils.curElements into the LiveData. LiveData hands this stored value to
        // the observer registered next once the view lifecycle is started, so the text views fill
        // without a new change.
        personViewModel.setContext(getActivity());
        //数据改变时，实时更新view中数据
        personViewModel.getElements().observe(getViewLifecycleOwner(), elements -> {
            System.out.println("personViewModel  onChanged:"+elements.getDeviceType());

            // An empty device type is not cached. A non-empty one is stored under "device_type_" plus
            // the local device's mac, and only while a current device is set.
            if(!elements.getDeviceType().equals("")){
                MainActivity hostActivity = (MainActivity) getActivity();
                if (hostActivity!=null){
                    BluetoothDevice bd = hostActivity.curBluetoothDevice;
                    if(bd != null){
                        AppUtils.saveObject(elements.getDeviceType(),requireContext(),"device_type_" + hostActivity.bleMac);
                    }
                }
            }
            tvDeviceType.setText(elements.getDeviceType());
            tvVersionCode.setText(elements.getVersionCode());
            tvCode.setText(elements.getCodeHigh16() + elements.getCodeLow16());
        });

        listView = root.findViewById(R.id.lv_device);
        // The adapter starts empty and is filled through refreshData(List). Each row shows the
        // device name and address.
        listViewAdapter = new ListViewAdapter<BluetoothDevice>(getContext(), R.layout.item_device, new ArrayList()) {
            @Override
            protected void convert(ViewHolder holder,BluetoothDevice device, int position) {
                holder.setText(R.id.tv_name,device.getName());
                holder.setText(R.id.tv_address,device.getAddress());
                // The selected row gets white text on a purple background.
                if(position == pos){
                    holder.setTextColor(R.id.tv_name,getResources().getColor(R.color.white));
                    holder.setTextColor(R.id.tv_address,getResources().getColor(R.color.white));
                    holder.setBackColor(R.id.ll_back,getResources().getColor(R.color.purple_200));
                }
                // Tapping a row stores its index, then re-renders from
                // MainActivity.mLeDeviceList.mLeDevices so the highlight moves. It then broadcasts
                // "connect_device" with that index, which refers to a position in the list just
                // rendered.
                holder.getView(R.id.llItem).setOnClickListener(v -> {
                    System.out.println("onClick postion:"+position);
                    pos = position;
                    refreshData(MainActivity.mLeDeviceList.mLeDevices);
                    String action = "ACTION_CONTROLL";
                    Intent intent = new Intent(action);
                    intent.putExtra("ctype", "connect_device");
                    intent.putExtra("position", position);
                    getActivity().sendBroadcast(intent);
                });
            }
        };
        // This listener only logs, because taps are handled by the llItem listener set in convert.
        listView.setOnItemClickListener((parent, view, position, id) -> System.out.println("setOnItemClickListener postion:"+position + " id:" +id));
        listView.setAdapter(listViewAdapter);

        progressBar = root.findViewById(R.id.pg_progress);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // The "refresh" argument is read only for logging.
        String refresh = bundle.getString("refresh");
        System.out.println("refresh:"+refresh);
    }

    @Override
    public void refreshData() {
        personViewModel.setContext(getActivity());
        refressStatus();
    }

    public void refreshData(List<BluetoothDevice> devices) {
        // A null list is ignored and the adapter keeps its current rows.
        if (devices != null){
            listViewAdapter.refreshList(devices);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);//解注册
    }

    @Override
    public void onResume() {
        super.onResume();
        refressStatus();
    }

    /**
     * With connectionType 2 the status shows the connected or not-connected string from TcpClient.
     * Otherwise it shows the current Bluetooth device's name and address. If there is no host
     * activity or no current device, the text is left unchanged.
     */
    private void refressStatus(){
        System.out.println("------refressStatus....");
        int connectionType = AppUtils.getInt(getContext(), "connectionType");
        if(connectionType==2){
            if(TcpClient.getInstance().isConnect()){
                tvStatus.setText(getResources().getString(R.string.shebeiyilianjie));
            } else{
                tvStatus.setText(getResources().getString(R.string.shebeiweilianjie));
            }
        }else{
            MainActivity hostActivity = (MainActivity) getActivity();
            if (hostActivity!=null){
                BluetoothDevice bd = hostActivity.curBluetoothDevice;
                if(bd != null){
                    tvStatus.setText(bd.getName() + " " + bd.getAddress());
                }
            }
        }
    }

    /* 接收post数据 */
    @Subscribe(threadMode = ThreadMode.MAIN)  //MainThread表示在主线程
    public void onGetMessage(MessageWrap messageWrap) {
        // "refresh" reloads the device list, "finish" ends a search, "gone" hides the search
        // controls, and "vis" does nothing. Any other message is shown as the status text. Unless
        // that text is the not-connected string, device info is also requested.
        System.out.println("onGetMessage...");
        if(messageWrap.message.equals("refresh")){
            refreshData(MainActivity.mLeDeviceList.mLeDevices);
        }else if(messageWrap.message.equals("finish")){
            progressBar.setVisibility(View.GONE);
            llSearch.setEnabled(true);
        }else if(messageWrap.message.equals("gone")){
            llSearch.setVisibility(View.GONE);
            llList.setVisibility(View.GONE);
        }else if(messageWrap.message.equals("vis")){

        }else {
            if(!messageWrap.message.equals(getResources().getString(R.string.shebeiweilianjie))){
                getDeviceInfo();
            }
            tvStatus.setText(messageWrap.message);
        }
    }
}
