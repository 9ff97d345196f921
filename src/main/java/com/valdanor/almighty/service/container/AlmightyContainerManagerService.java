/*
 * Marker interface for the container manager service; it extends AlmightyService with no members.
 */
package com.valdanor.almighty.service.container;

import com.valdanor.almighty.service.AlmightyService;

public interface AlmightyContainerManagerService extends AlmightyService {

}
