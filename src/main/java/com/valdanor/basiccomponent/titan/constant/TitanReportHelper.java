/*
 * Holds the integer codes for report kinds and turns them into report identifiers.
 * convertProfileType2SubType maps a profile type and a new or old long-link flag to a subtype
 * under main type 3. convertTitanTasksubType maps two task flags to a subtype under main type 2.
 * getGroupidFromTypeAndSubType maps a main type and subtype pair to a group id. A profile type can
 * therefore go through the first method and then the last to get its group id.
 */
package com.valdanor.basiccomponent.titan.constant;

import com.valdanor.basiccomponent.titan.profiler.LongLinkBackGroundStatusMonitor;
import com.valdanor.core.log.Logger2;

public class TitanReportHelper {


    /**
     * These values match the profileType cases in convertProfileType2SubType; for example
     * kTrpPushErr_7 becomes subtype 13 or 14 depending on the newLonglink flag.
     */
    public static final int kTrpLongConnecting_1 = 1;
    public static final int kTrpLongHolding_2 = 2;
    public static final int kTrpSessionConnecting_3 = 3;
    public static final int kTrpSessionHolding_4 = 4;
    public static final int kTrpConnectRate_5 = 5;
    public static final int kTrpPushAbstract_6 = 6;
    public static final int kTrpPushErr_7 = 7;
    public static final int kTrpPushAck_8 = 8;
    public static final int kTrpLonglinkProperty_9 = 9;
    public static final int kTrpNetworkSpeedTest_10 = 10;
    public static final int kTrpTitanStartProperty_11 = 11;
    public static final int kTrpMulticastAbstract_12 = 12;
    public static final int kTrpReconnect_13 = 13;
    public static final int kTrpMultiLinkAbstract_14 = 14;
    /**
     * Profile types 15 and 16 have no case in convertProfileType2SubType, so they take the default
     * branch there and get -1.
     */
    public static final int kTrpMamotError_15 = 15;

    public static final int kTrpLinkDoneCost_16 = 16;

    public static final int kTrpLongConnectStart_17 = 17;
    public static final int kTrpSessionConnectStart_18 = 18;
    public static final int kTrpPowerPorfileSingle_19 = 19;
    public static final int kTrpPowerProfilePhase_20 = 20;
    public static final int kTrpSocketTimeout_21 = 21;

    /**
     * Main type 4 has a single subtype, whose group id is read from
     * LongLinkBackGroundStatusMonitor.titanReportCode rather than being a literal.
     */
    public static final class LongLinkBackGroundStatusType {
        public static final int main_type_4 = 4;
        public static final int subtype_longlink_back_fround_status = 1; //长链接前后台状态

    }


    /**
     * Subtypes under main type 3. From 1 to 18 they come in pairs, with the odd value for new and
     * the even value for old; from 19 on, each profile type has one subtype.
     */
    public static final class TitanProfileType {
        public static final int main_type_3 = 3;
        public static final int subtype_for_new_tcp_handshake_1 = 1;   //新tcp握手耗时
        public static final int subtype_for_old_tcp_handshake_2 = 2;   //tcp握手耗时

        public static final int subtype_for_new_longlink_continue_time_3 = 3;  //新长链维持时间
        public static final int subtype_for_old_longlink_continue_time_4 = 4;  //旧长链维持时间
        public static final int subtype_for_new_session_handshake_5 = 5; //新短链握手
        public static final int subtype_for_old_session_handshake_6 = 6; //旧短链握手
        public static final int subtype_for_new_session_continue_time_7 = 7; //新短链保持耗时
        public static final int subtype_for_old_session_continue_time_8 = 8; //旧短链保持耗时

        public static final int subtype_for_new_connect_rate_9 = 9; // 新连接成功率
        public static final int subtype_for_old_connect_rate_10 = 10; // 旧连接成功率

        public static final int subtype_for_new_push_overview_11 = 11; // 新的push综述
        public static final int subtype_for_old_push_overview_12 = 12; // 老的push综述

        public static final int subtype_for_new_push_error_13 = 13; // 新的push错误
        public static final int subtype_for_old_push_error_14 = 14; // 老的push错误

        public static final int subtype_for_new_push_ack_count_15 = 15; // 新的push ack数目
        public static final int subtype_for_old_push_ack_count_16 = 16; // 老的push ack数目
        public static final int subtype_for_new_gateway_ip_quality_17 = 17; // 新的 网关ip质量
        public static final int subtype_for_old_gateway_ip_quality_18 = 18; // 旧的 网关ip质量

        public static final int subtype_for_network_speed_test_19 = 19;

        public static final int  subtype_for_new_titan_start_20= 20;
        public static final int subtype_for_new_multicast_21 = 21;  //组播
        public static final int subtype_for_new_longlink_retry_connect_info_monitor_22 = 22; // longlink链接重连计数监控

        public static final int subtype_for_new_longlink_trp_multiLinkAbstract_23 = 23;

        public static final int subtype_for_trplong_connect_start_24 = 24;
        public static final int subtype_for_trp_session_connect_start_25 = 25;
        public static final int subtype_for_trp_power_profile_single_26 = 26;

        public static final int subtype_for_trp_power_profile_phase_27 = 27;

        public static final int subtype_for_trp_socket_timeout_28 = 28;

    }

    /**
     * Main type 1 has a single subtype, which getGroupidFromTypeAndSubType maps to one fixed group
     * id.
     */
    public static final class TitanError {

        public static final int main_type_1 = 1;

        public static final int subtype_for_titan_error_1 = 1;

    }

    /**
     * Main type 2 subtypes; convertTitanTasksubType picks among these four from its two boolean
     * flags.
     */
    public static final class TitanTaskType {
        public static final int main_type_2 = 2;

        public static final int subtype_new_inner_titan_task_1 = 1;   //内部新tcp 任务处理
        public static final int subtype_new_titan_task_2 = 2;   //新 tcp 任务 处理
        public static final int subtype_old_inner_titan_task_3 = 3;   //内部旧tcp 任务处理
        public static final int subtype_old_titan_task_4 = 4;   //旧 tcp 任务 处理

    }

    public static final class TitanMarMotErrorType {
        public static final int marmotError = 1;  //mamot错误

    }

    /**
     * The main type is checked against literals 3, 1 and 2, which equal main_type_3, main_type_1
     * and main_type_2, and against the constant for 4. An unknown main type, or a subtype with no
     * case under its main type, falls out of the switches and returns 0. For example, (3, 13)
     * gives 10115, (2, 5) gives 0, and (5, 1) gives 0.
     */
    public static int getGroupidFromTypeAndSubType(int maintype, int subType) {
        if (maintype == 3) {

            switch (subType) {

                case TitanProfileType.subtype_for_new_tcp_handshake_1: {
                    return 10456;
                }
                case TitanProfileType.subtype_for_old_tcp_handshake_2: {
                    return 10096;
                }
                case TitanProfileType.subtype_for_new_longlink_continue_time_3: {
                    return 70064;
                }
                case TitanProfileType.subtype_for_old_longlink_continue_time_4: {
                    return 10097;
                }
                case TitanProfileType.subtype_for_new_session_handshake_5: {
                    return 10458;
                }
                case TitanProfileType.subtype_for_old_session_handshake_6: {
                    return 10098;
                }
                case TitanProfileType.subtype_for_new_session_continue_time_7: {
                    return 10451;
                }
                case TitanProfileType.subtype_for_old_session_continue_time_8: {
                    return 10099;
                }
                case TitanProfileType.subtype_for_new_connect_rate_9: {
                    return 10113;
                }
                case TitanProfileType.subtype_for_old_connect_rate_10: {
                    return 10101;
                }
                case TitanProfileType.subtype_for_new_push_overview_11: {
                    return 10114;
                }
                case TitanProfileType.subtype_for_old_push_overview_12: {
                    return 10102;
                }
                case TitanProfileType.subtype_for_new_push_error_13: {
                    return 10115;
                }
                case TitanProfileType.subtype_for_old_push_error_14: {
                    return 10103;
                }
                case TitanProfileType.subtype_for_new_push_ack_count_15: {
                    return 10116;
                }
                case TitanProfileType.subtype_for_old_push_ack_count_16: {
                    return 10104;
                }
                case TitanProfileType.subtype_for_new_gateway_ip_quality_17: {
                    return 10450;
                }
                case TitanProfileType.subtype_for_old_gateway_ip_quality_18: {
                    return 10105;
                }
                case TitanProfileType.subtype_for_network_speed_test_19: {
                    return 10121;
                }
                case TitanProfileType.subtype_for_new_titan_start_20: {
                    return 10869;
                }
                case TitanProfileType.subtype_for_new_multicast_21: {
                    return 10162;
                }
                case TitanProfileType.subtype_for_new_longlink_retry_connect_info_monitor_22: {
                    return 10222;
                }
                case TitanProfileType.subtype_for_new_longlink_trp_multiLinkAbstract_23: {
                    return 10264;
                }
                case TitanProfileType.subtype_for_trplong_connect_start_24: {
                    return 10466;
                }
                case TitanProfileType.subtype_for_trp_session_connect_start_25: {
                    return 10464;
                }
                case TitanProfileType.subtype_for_trp_power_profile_single_26: {
                    return 90545;
                }
                case TitanProfileType.subtype_for_trp_power_profile_phase_27: {
                    return 90557;
                }
                case TitanProfileType.subtype_for_trp_socket_timeout_28: {
                    return 91736;
                }
            }
        } else if (maintype == 1) {

            // Only subtype 1 is mapped under main type 1; any other subtype falls through to 0.
            switch (subType) {
                case TitanError.subtype_for_titan_error_1: {
                    return 10084;
                }
            }

        } else if (maintype == 2) {

            // Subtypes are matched by value, so a subtype from another main type, such as 1 from
            // TitanError, also gets the task group id for that value here.
            switch (subType) {
                case TitanTaskType.subtype_new_inner_titan_task_1: {
                    return 10120;
                }
                case TitanTaskType.subtype_new_titan_task_2: {
                    return 10119;
                }
                case TitanTaskType.subtype_old_inner_titan_task_3: {
                    return 10108;
                }
                case TitanTaskType.subtype_old_titan_task_4: {
                    return 10107;
                }
            }

        } else if (maintype ==  LongLinkBackGroundStatusType.main_type_4) {

            switch (subType) {
                case LongLinkBackGroundStatusType.subtype_longlink_back_fround_status: {
                    // Read from the static field on every call, so the current value of that field
                    // is returned each time.
                    return LongLinkBackGroundStatusMonitor.titanReportCode;
                }
            }

        }

        // 0 is the result for any pair the switches above do not map.
        return 0;
    }


    /**
     * The four flag combinations map as follows: (false, false) gives 4, (true, false) gives 3,
     * (false, true) gives 2 and (true, true) gives 1. So historyTask selects the constants named
     * new, and newTask selects the ones named inner.
     */
    public static int convertTitanTasksubType(boolean newTask, boolean historyTask) {
        int subtype;
        if (!newTask && !historyTask) {
            subtype = TitanTaskType.subtype_old_titan_task_4;
        } else if (newTask && !historyTask) {
            subtype = TitanTaskType.subtype_old_inner_titan_task_3;
        } else if (!newTask && historyTask) {
            subtype = TitanTaskType.subtype_new_titan_task_2;
        } else if (newTask && historyTask) {
            subtype = TitanTaskType.subtype_new_inner_titan_task_1;
        } else {
            subtype = -1;
        }

        return subtype;
    }


    /**
     * Returns -1 unless a case matches. For profile types 1 to 9, newLonglink chooses between the
     * paired subtypes; for example, profile type 7 gives 13 when the flag is true and 14 when it
     * is false.
     */
    public static int convertProfileType2SubType(int profileType, boolean newLonglink) {
        int subType = -1;
        switch (profileType) {
            case 1: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_tcp_handshake_1 : TitanProfileType.subtype_for_old_tcp_handshake_2;
                break;
            }
            case 2: {
                subType = newLonglink ?   TitanProfileType.subtype_for_new_longlink_continue_time_3 : TitanProfileType.subtype_for_old_longlink_continue_time_4;
                break;
            }
            case 3: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_session_handshake_5 : TitanProfileType.subtype_for_old_session_handshake_6;
                break;
            }
            case 4: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_session_continue_time_7 : TitanProfileType.subtype_for_old_session_continue_time_8;
                break;
            }
            case 5: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_connect_rate_9 : TitanProfileType.subtype_for_old_connect_rate_10;
                break;
            }
            case 6: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_push_overview_11 : TitanProfileType.subtype_for_old_push_overview_12;
                break;
            }
            case 7: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_push_error_13 : TitanProfileType.subtype_for_old_push_error_14;
                break;
            }
            case 8: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_push_ack_count_15 : TitanProfileType.subtype_for_old_push_ack_count_16;
                break;
            }
            case 9: {
                subType = newLonglink ? TitanProfileType.subtype_for_new_gateway_ip_quality_17 : TitanProfileType.subtype_for_old_gateway_ip_quality_18;
                break;
            }

            // From profile type 10 on, newLonglink is ignored and each type has one fixed subtype.
            case 10:{
                subType = TitanProfileType.subtype_for_network_speed_test_19;
                break;
            }
            case 11:{
                subType = TitanProfileType.subtype_for_new_titan_start_20;
                break;
            }
            case 12:{
                subType = TitanProfileType.subtype_for_new_multicast_21;
                break;
            }
            case 13:{
                subType = TitanProfileType.subtype_for_new_longlink_retry_connect_info_monitor_22;
                break;
            }
            case 14:{
                subType = TitanProfileType.subtype_for_new_longlink_trp_multiLinkAbstract_23;
                break;
            }

            // Profile types jump from 14 to 17 here, matching the kTrp constants from
            // kTrpLongConnectStart_17 on.
            case 17:{
                subType = TitanProfileType.subtype_for_trplong_connect_start_24;
                break;

            }
            case 18:{

                subType = TitanProfileType.subtype_for_trp_session_connect_start_25;
                break;
            }
            case 19:{
                subType = TitanProfileType.subtype_for_trp_power_profile_single_26;
                break;
            }
            case 20:{
                subType = TitanProfileType.subtype_for_trp_power_profile_phase_27;
                break;
            }
            case 21:{
                subType = TitanProfileType.subtype_for_trp_socket_timeout_28;
                break;
            }
            // Covers 15, 16, values of 22 or more, and values of 0 or less. It logs the value and
            // leaves subType at -1, which getGroupidFromTypeAndSubType maps to 0 under main type
            // 3.
            default: {
                Logger2.e("TitanReportHelper", "convertProfileType2SubType profileType:%d mismatch", profileType);
            }
        }
        return subType;

    }

}
