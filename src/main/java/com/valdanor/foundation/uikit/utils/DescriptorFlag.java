/*
 * Public pair of a Descriptor and a boolean flag, both set by the constructor.
 */
package com.valdanor.foundation.uikit.utils;

/**
 * @Description 携带flag状态的通用描述对象
 */
public class DescriptorFlag {

    public Descriptor descriptor;

    public boolean flag = false;

    public DescriptorFlag(Descriptor descriptor, boolean flag) {
        this.descriptor = descriptor;
        this.flag = flag;
    }
}
