/*
 * Lookup contract for IndexComponent records, either all of them or one by component key.
 */
package com.valdanor.pinduoduo.arch.vita.fs.index;

import java.util.List;

public interface IndexComponentManager {

    List<IndexComponent> getAllIndexComponents();

    IndexComponent getIndexComponent(String comKey);

}
