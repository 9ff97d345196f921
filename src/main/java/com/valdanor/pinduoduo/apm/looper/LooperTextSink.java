package com.valdanor.pinduoduo.apm.looper;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.ApmContext;
import com.valdanor.pinduoduo.apm.common.interfaces.TextSink;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;

import java.io.File;

/**
 * Gives crash and ANR reports the looper monitor's recent message traces, and keeps texts by tag
 * in files so a later report can read them back.
 */
public class LooperTextSink implements TextSink {

    public static final LooperTextSink instance = new LooperTextSink();

    private LooperTextSink() {
    }

    @Override
    public boolean isEnabled() {
        return LooperMonitor.getInstance().isStarted();
    }

    @Override
    public void writeString(String tag, String value) {
        File dir = getDir();
        if (TextUtils.isEmpty(tag) || (!dir.exists() && !dir.mkdirs())) {
            return;
        }
        FileUtils.writeStringToFile(value, new File(dir, tag));
    }

    /**
     * At most maxSize characters of the text stored under tag; null when there is none.
     */
    @Override
    public String readString(String tag, long maxSize) {
        File file = new File(getDir(), tag);
        if (TextUtils.isEmpty(tag) || !file.exists()) {
            return null;
        }
        String text = FileUtils.readStringFromFile(file.getAbsolutePath(), true);
        if (text != null && maxSize >= 0 && text.length() > maxSize) {
            text = text.substring(0, (int) maxSize);
        }
        return text;
    }

    /**
     * Appends the current message traces as JSON; false when there are none.
     */
    @Override
    public boolean appendTo(StringBuilder builder) {
        LooperMonitor monitor = LooperMonitor.getInstance();
        if (!monitor.isStarted()) {
            return false;
        }
        String traces = monitor.parseSnapshot(monitor.getSnapshot(false), System.currentTimeMillis());
        if (TextUtils.isEmpty(traces)) {
            return false;
        }
        builder.append(traces);
        return true;
    }

    private static File getDir() {
        return new File(ApmContext.getInstance().getPapmDirectory(), "looper");
    }
}
