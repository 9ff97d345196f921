/*
 * Builds a prefix tree from a list of bracketed pattern paths and matches concrete paths against
 * it, behind a singleton. matchOriginPath expects a tree returned by buildPrefixTree, and because
 * PrefixTree's root is static, paths from every build are searched together.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;

import java.util.List;

public class PrefixTreeManager {
    private PrefixTreeManager() {}

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first initialized, which happens
     * on the first getInstance call.
     */
    public static PrefixTreeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final PrefixTreeManager INSTANCE = new PrefixTreeManager();
    }

    public PrefixTree buildPrefixTree(List<String> originPathList) {
        if (originPathList == null || SafeCollections.size(originPathList) == 0) {
            Logger2.error("NetAdapter.PrefixTreeManager", "originPathList null");
            return null;
        }

        try {
            PrefixTree tree = new PrefixTree();
            for (String originPath : originPathList) {
                // A malformed path makes buildTree return null, so insertNode returns false, the
                // result is logged and the remaining paths are still inserted. An exception from
                // any path instead discards the whole build and returns null.
                PrefixTree.TreeNode treeNode = tree.buildTree(originPath);
                boolean insertResult = tree.insertNode(treeNode, tree.getDefaultNode());
                Logger2.info("NetAdapter.PrefixTreeManager", "add path:%s to tree:%b", originPath, insertResult);
            }
            return tree;
        } catch (Exception e) {
            Logger2.error("NetAdapter.PrefixTreeManager", "buildPrefixTree error: %s", e.toString());
            return null;
        }
    }

    public String matchOriginPath(PrefixTree prefixTree, String inputPathStr) {
        if (prefixTree == null ||
                TextUtils.isEmpty(inputPathStr)) {
            Logger2.error("NetAdapter.PrefixTreeManager", "input params error");
            return null;
        }

        try {
            long startTime = System.currentTimeMillis();
            // The search starts at the shared root. Every lookup reports its elapsed milliseconds
            // and its result, null included, while only hits are logged.
            String originPath = prefixTree.findOriginPath(inputPathStr, prefixTree.getDefaultNode());
            long duration = System.currentTimeMillis() - startTime;
            PrefixTreeReporter.reportFindResult(inputPathStr, originPath, duration);
            if (!TextUtils.isEmpty(originPath)){
                Logger2.info("NetAdapter.PrefixTreeManager", "input path:" + inputPathStr + " find result: " + originPath + " cost:" + duration);
            }
            return originPath;
        } catch (Exception e) {
            Logger2.error("NetAdapter.PrefixTreeManager", "findOriginPath error: %s", e.toString());
            return null;
        }
    }
}
