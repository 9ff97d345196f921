/*
 * Response body for the all-sub-accept employee query. Its data wraps the employee list that
 * fetchAllSubAcceptEmp hands to its consumer.
 */
package com.valdanor.deliver.schedule.model;

import com.valdanor.foundation.basekit.http.BaseHttpEntity;
import com.valdanor.foundation.basekit.user.UserInfoResponse;

import java.util.List;

public class AllSubAcceptEmpResponse extends BaseHttpEntity {

    public AllSubAcceptEmp data;

    public static class AllSubAcceptEmp{
        public List<UserInfoResponse.EmpInfo> all_sub_accept_emp_list;
    }
}
