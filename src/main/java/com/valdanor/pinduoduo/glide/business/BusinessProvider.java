/*
 * Source of the ImageBusinessDelegate to which ImageBusiness forwards all its calls.
 */
package com.valdanor.pinduoduo.glide.business;

public interface BusinessProvider {

    ImageBusinessDelegate getDelegate();

}
