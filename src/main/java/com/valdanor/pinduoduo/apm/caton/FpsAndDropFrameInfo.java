/*
 * Bundles frame-rate samples and drop-frame counts for one page, delivered through
 * FrameDropListener. The page URL and class name are never null because the constructor turns null
 * into an empty string, while the list and map are stored as given.
 */
package com.valdanor.pinduoduo.apm.caton;

import java.util.List;
import java.util.Map;

public class FpsAndDropFrameInfo {
    private List<Integer> fps;

    /**
     * Maps an Integer key to an Integer count, with no unit or range checks in this class.
     */
    private Map<Integer, Integer> dropFrame;

    private String scrollType;

    private String pageUrl;

    private String className;

    public FpsAndDropFrameInfo(String pageUrl, List<Integer> fps,
                               Map<Integer, Integer> dropFrame,
                               String scrollType, String className){
        this.fps = fps;
        this.dropFrame = dropFrame ;
        this.scrollType = scrollType;

        if(pageUrl == null){
            pageUrl ="";
        }
        this.pageUrl = pageUrl;


        if(className == null){
            className ="";
        }
        this.className = className;
    }

    public String getPageUrl(){
        return pageUrl;
    }

    public List<Integer> getFps() {
        return fps;
    }

    public Map<Integer, Integer> getDropFrame() {
        return dropFrame;
    }

    public String getScrollType() {
        return scrollType;
    }

    public String getClassName() {
        return className;
    }
}
