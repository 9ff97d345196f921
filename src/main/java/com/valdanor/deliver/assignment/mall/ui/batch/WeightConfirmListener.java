/*
 * Receives the confirmed weight; MallCheckWeightDialog sends it in thousandths of the typed value.
 */
package com.valdanor.deliver.assignment.mall.ui.batch;

public interface WeightConfirmListener {
    void onWeightConfirmed(int weight);
}
