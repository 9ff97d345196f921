/*
 * Empty marker type passed to PnnManagerImpl.initPnn as a listener.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

public interface PnnListener {


}
