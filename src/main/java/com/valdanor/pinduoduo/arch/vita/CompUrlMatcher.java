package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed components a hit url belongs to: the url names the component id itself, or
 * is a path inside the component's directory. type is the kind of hit and does not narrow the
 * match.
 */
public class CompUrlMatcher {
    private static final CompUrlMatcher INSTANCE = new CompUrlMatcher();

    public static CompUrlMatcher getInstance() {
        return INSTANCE;
    }

    public List<String> matchCompIds(String url, String type) {
        List<String> result = new ArrayList<>();
        if (url == null || url.isEmpty()) {
            return result;
        }
        for (LocalComponentInfo info : VitaContext.getModuleProvider().getLocalComponentRepo().getAllLocalComps()) {
            if (info == null || info.uniqueName == null) {
                continue;
            }
            if (url.equals(info.uniqueName)) {
                result.add(info.uniqueName);
            } else if (info.dirName != null) {
                String compDir = new File(VitaContext.getDirForComponent(info.uniqueName), info.dirName).getAbsolutePath();
                if (url.startsWith(compDir + File.separator)) {
                    result.add(info.uniqueName);
                }
            }
        }
        return result;
    }
}
