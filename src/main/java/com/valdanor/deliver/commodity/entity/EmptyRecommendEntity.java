/*
 * Adds no fields, so a parsed reply holds only what BaseHttpEntity defines.
 */
package com.valdanor.deliver.commodity.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class EmptyRecommendEntity extends BaseHttpEntity {
}
