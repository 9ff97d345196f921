/*
 * Models a JSON reply, mapped by Gson through the @SerializedName keys, whose result names a
 * device, says whether a verification code is needed, and carries a random command string and a
 * list of typed commands.
 */
package com.valdanor.deliver.printer.enitiy;

import com.android.efix.PatchInvoker;
import com.android.efix.PatchProxy;
import com.google.gson.annotations.SerializedName;
import com.valdanor.foundation.basekit.http.BaseHttpEntity;

import java.util.List;

public class CommandResponse extends BaseHttpEntity {
    @SerializedName("result")
    public CommandResult result;

    public static class Command {
        public static PatchInvoker efixTag;
        @SerializedName("type")
        public String type;
        @SerializedName("command")
        public String command;
        @SerializedName("joint_count")
        public int jointCount;

        public Command() {
            if (PatchProxy.proxy(this, efixTag, false, 1855).intercepted) {
                return;
            }
            // Gson fills a Command through this constructor, so a command whose JSON has no
            // joint_count key keeps 1. If the patch proxy intercepts, the field stays at 0.
            jointCount = 1;
        }
    }

    public static class CommandResult {
        @SerializedName("device_identifier")
        public String deviceIdentifier;
        @SerializedName("need_verification_code")
        public boolean needVerificationCode;
        @SerializedName("random_command")
        public String randomCommand;
        @SerializedName("commands")
        public List<Command> commands;

    }
}
