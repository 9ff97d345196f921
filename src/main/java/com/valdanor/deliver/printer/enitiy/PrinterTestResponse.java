/*
 * Serializable reply whose data object carries a single print_instruct string. The data field is
 * null until the reply is filled.
 */
package com.valdanor.deliver.printer.enitiy;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.io.Serializable;

public class PrinterTestResponse extends BaseHttpEntity implements Serializable {

    public PrinterTestData data;

    public class PrinterTestData implements Serializable{
        public String print_instruct;//打印指令
    }

}
