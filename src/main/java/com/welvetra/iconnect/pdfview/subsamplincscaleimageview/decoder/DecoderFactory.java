package com.welvetra.iconnect.pdfview.subsamplincscaleimageview.decoder;

import java.lang.reflect.InvocationTargetException;

/**
 *
 * 反射实例化解码器对象接口
 *
 */
public interface DecoderFactory<T> {

    /**
     * 创建并返回解码器实例(无参的构造方法)
     */
    T make() throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;

}
