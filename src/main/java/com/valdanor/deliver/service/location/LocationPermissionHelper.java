/*
 * Starts location updates only once the location permission is granted, asking for it first when
 * needed.
 */
package com.valdanor.deliver.service.location;

import com.tencent.mars.xlog.PLog;
import com.valdanor.foundation.basekit.utils.PermissionUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;

public class LocationPermissionHelper {

    public static void startLocationWithPermission() {

        if (!PermissionUtils.isLocationGranted()) {
            // On success the method calls itself, so the grant is checked again before starting; a
            // denial only logs, and location stays off.
            PermissionUtils.requestPermissions(new PermissionManager.CallBack() {
                @Override
                public void onSuccessCallBack() {
                    PLog.i("LocationUtils", "request permission success");
                    startLocationWithPermission();
                }

                @Override
                public void onFailedCallBack() {
                    PLog.i("LocationUtils", "request permission fail");
                }
            }, true, PermissionUtils.getLocationPermissions());
            // Returning here keeps startLocation from running before the user has answered.
            return;
        }
        LocationService.getInstance().startLocation();

    }
}
