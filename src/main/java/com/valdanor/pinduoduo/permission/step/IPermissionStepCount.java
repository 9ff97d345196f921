package com.valdanor.pinduoduo.permission.step;

import com.valdanor.router.ModuleService;

import org.json.JSONObject;

/**
 * Step counter service looked up by route "IStepCount". The result carries "status",
 * "sdk_support" and "sensor_support"; null means no result.
 */
public interface IPermissionStepCount extends ModuleService {
    JSONObject checkStepSync(long currentTimeMillis);
}
