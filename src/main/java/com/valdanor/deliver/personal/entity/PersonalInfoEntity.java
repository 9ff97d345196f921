/*
 * Response type with no fields of its own beyond BaseHttpEntity; PersonalInfoAdapter casts list
 * items to it.
 */
package com.valdanor.deliver.personal.entity;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

public class PersonalInfoEntity extends BaseHttpEntity {

}
