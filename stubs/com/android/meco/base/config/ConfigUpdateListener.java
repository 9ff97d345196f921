// Stand-in for a type of the in-house web kernel's SDK, which ships with the downloaded native kernel and which no registry serves.
package com.android.meco.base.config;

public interface ConfigUpdateListener {

    void onUpdate(String value);
}
