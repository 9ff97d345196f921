/*
 * Marker interface that groups AI services under AlmightyService and adds no members.
 */
package com.valdanor.almighty.service.ai;

import com.valdanor.almighty.service.AlmightyService;

public interface AlmightyAiService extends AlmightyService {

}
