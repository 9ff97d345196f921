/*
 * Empty HTTP entity that GoodsInfoTitleAdapter casts its row data to; it adds no fields.
 */
package com.valdanor.deliver.goodsinfo.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class GoodsInfoTitleEntity extends BaseHttpEntity {
}
