/*
 * Maps concrete request paths back to the bracketed pattern path they were declared with, using a
 * compressed prefix tree keyed by the literal text before each pattern's first bracket. buildTree
 * turns one pattern path into a detached node. insertNode places that node by calling
 * findMatchNode and then merging, appending or splitting nodes. findOriginPath walks from a node
 * depth first and confirms a hit by a full regex match on the stored origin. All PrefixTree
 * instances share one static root with an empty prefix, so inserts made through separate trees
 * accumulate in the same structure.
 */
package com.valdanor.pinduoduo.net_adapter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.aop_defensor.SafeCollections;
import com.valdanor.pinduoduo.aop_defensor.SafeIndexUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixTree {
    /**
     * Static and with an empty prefix, so every path starts with it and findMatchNode never
     * returns null from here. insertNode never moves this node; it only re-parents nodes below it.
     */
    private static final TreeNode defaultNode = new TreeNode();

    public TreeNode getDefaultNode() {
        return defaultNode;
    }

    /**
     * 将模式串在压缩前缀树中，构建为一个 TreeNode 节点
     */
    public TreeNode buildTree(String inputPathStr) {
        if (TextUtils.isEmpty(inputPathStr)) {
            Logger2.error("NetAdapter.PrefixTree", "inputPathStr empty");
            return null;
        }

        int inputLen = SafeCollections.length(inputPathStr);
        // A usable path needs an opening bracket, at least one inner character and a closing
        // bracket, so three characters is the minimum.
        if (inputLen <= 2) {
            Logger2.error("NetAdapter.PrefixTree", "inputPathStr length<=2");
            return null;
        }

        // Only the first '(' or '[' is used, and its partner is the last matching closer, searched
        // from the end; meeting the other kind of closer first rejects the path. Example:
        // "/a/(x)/b/(y)" takes the span "(x)/b/(y)" with prefix "/a/", while "/a/(x)[y]" is
        // rejected because ']' is seen before ')'.
        int leftIndex = -1;
        int rightIndex = inputLen;
        for (int i = 0; i < inputLen; i++) {
            char c = inputPathStr.charAt(i);
            if (c == '(') {
                leftIndex = i;
                for (int j = inputLen - 1; j > leftIndex; j--) {
                    char cj = inputPathStr.charAt(j);
                    if (cj == ')') {
                        rightIndex = j;
                        break;
                    } else if (cj == ']') {
                        Logger2.error("NetAdapter.PrefixTree", "bracket format error");
                        return null;
                    }
                }
                break;
            }

            if (c == '[') {
                leftIndex = i;
                for (int j = inputLen - 1; j > leftIndex; j--) {
                    char cj = inputPathStr.charAt(j);
                    if (cj == ']') {
                        rightIndex = j;
                        break;
                    } else if (cj == ')') {
                        Logger2.error("NetAdapter.PrefixTree", "bracket format error");
                        return null;
                    }
                }
                break;
            }
        }

        // leftIndex stays -1 when there is no opening bracket, and rightIndex stays inputLen when
        // no closer is found, as in "/a/(x".
        if (leftIndex == -1 || rightIndex == inputLen) {
            Logger2.error("NetAdapter.PrefixTree", "bracket index Error, " +
                    "leftIndex:" + leftIndex +
                    "rightIndex:" + rightIndex +
                    "inputPathStr:" + inputPathStr
            );
            return null;
        }

        if (rightIndex <= leftIndex) {
            Logger2.error("NetAdapter.PrefixTree", "bracket index Error, " +
                    "leftIndex:" + leftIndex +
                    "rightIndex:" + rightIndex +
                    "inputPathStr:" + inputPathStr
            );
            return null;
        }

        // Worked example: "/api/user/(\d+)/info" has leftIndex 10 and rightIndex 14, giving prefix
        // "/api/user/", pattern "(\d+)" and suffix "/info". A leading bracket leaves the prefix as
        // "", and a trailing one leaves the suffix as "".
        String preFixStr = "";
        if (leftIndex > 0) {
            preFixStr = SafeIndexUtils.safeSubstringRange(inputPathStr, 0, leftIndex);
        }
        String suffixStr = "";
        if (rightIndex < (inputLen - 1)) {
            suffixStr = SafeIndexUtils.safeSubstringRange(inputPathStr, rightIndex + 1, inputLen);
        }

        String patternStr = "";
        if (rightIndex - leftIndex > 1) {
            patternStr = SafeIndexUtils.safeSubstringRange(inputPathStr, leftIndex, rightIndex + 1);
        }

        // Rejects an empty pair such as "()", where rightIndex - leftIndex is 1 and patternStr
        // stays "".
        if (SafeCollections.length(patternStr) <= 2) {
            Logger2.error("NetAdapter.PrefixTree", "patternStr length<=2");
            return null;
        }

        PatternEntity patternEntity = new PatternEntity();
        // The whole path, prefix and suffix included, is later compiled as a regex, so characters
        // such as '.' in the literal parts act as regex syntax there.
        patternEntity.origin = inputPathStr;
        patternEntity.suffix = suffixStr;
        patternEntity.pattern = patternStr;

        TreeNode treeNode = new TreeNode();
        // prefix and prefixLength must always agree, because findMatchNode and findOriginPath
        // compare lengths before strings.
        treeNode.prefix = preFixStr;
        treeNode.prefixLength = SafeCollections.length(preFixStr);
        treeNode.patternEntities = new LinkedList<>();
        treeNode.patternEntities.add(patternEntity);
        return treeNode;
    }

    /**
     * 从前缀树中找到符合要求的原始字符串，从 idx 节点开始
     */
    public String findOriginPath(String inputPathStr, TreeNode idx) {
        if (idx == null || TextUtils.isEmpty(inputPathStr)) {
            Logger2.error("NetAdapter.PrefixTree", "input params illegal");
            return null;
        }

        // Cheap literal rejection: a node applies only when the input begins with its prefix, and
        // the root's empty prefix accepts everything.
        if (SafeCollections.length(inputPathStr) < idx.prefixLength
                || !inputPathStr.startsWith(idx.prefix)) {
            return null;
        }

        // Children are tried first and in list order, so a pattern under a longer prefix wins over
        // this node's own patterns. The first child that returns a hit ends the search without
        // checking later siblings.
        if (SafeCollections.size(idx.children) > 0) {
            Iterator<TreeNode> it = SafeCollections.iterator(idx.children);
            while (it.hasNext()) {
                TreeNode subNode = it.next();
                String subOriginPath = findOriginPath(inputPathStr, subNode);
                if (!TextUtils.isEmpty(subOriginPath)) {
                    Logger2.debug("NetAdapter.PrefixTree", "has find max match origin path:" + subOriginPath);
                    return subOriginPath;
                }
            }
        }

        List<PatternEntity> patternEntityList  = idx.patternEntities;
        if (SafeCollections.size(patternEntityList) <= 0) {
            return null;
        }
        Iterator<PatternEntity> entityIterator = SafeCollections.iterator(patternEntityList);
        while (entityIterator.hasNext()) {
            PatternEntity patternEntity = entityIterator.next();
            // The literal suffix check filters candidates before the costlier regex step, and
            // entries with an empty origin are skipped.
            if (!inputPathStr.endsWith(patternEntity.suffix) ||
                    TextUtils.isEmpty(patternEntity.origin)) {
                continue;
            }

            boolean isMatch = false;
            try {
                // The origin is compiled on every call and must match the whole input through
                // matches(). An invalid regex is logged and treated as no match, so later entries
                // are still tried. Example: "/api/user/42/info" under prefix "/api/user/" ends
                // with "/info" and fully matches "/api/user/(\d+)/info", so that origin is
                // returned.
                Pattern pattern = Pattern.compile(patternEntity.origin);
                Matcher matcher = pattern.matcher(inputPathStr);
                if (matcher.matches()) {
                    isMatch = true;
                }
            } catch (Exception e) {
                Logger2.error("NetAdapter.PrefixTree", "regex error:");
            }

            if (isMatch) {
                return patternEntity.origin;
            }
        }

        return null;
    }

    /**
     * 判断树中是否可以继续插入目标节点，返回目标插入最近的树节点
     * @param targetNode 待插入的目标节点
     * @param idx 树节点
     * @return idx 树相对 targetNode 的最优匹配节点
     */
    public TreeNode findMatchNode(TreeNode targetNode, TreeNode idx) {
        if (idx == null || targetNode == null) {
            Logger2.error("NetAdapter.PrefixTree", "input node null");
            return null;
        }

        // An identical prefix means the target's patterns will be merged into this node. An equal
        // length with a different prefix falls through both branches below and gives null.
        if (idx.prefixLength == targetNode.prefixLength &&
                TextUtils.equals(idx.prefix, targetNode.prefix)) {
            return idx;
        }

        // This node is deeper than the target but lies on its path, such as node "/api/user/" for
        // target "/api/", so the target must become its ancestor.
        if (idx.prefixLength > targetNode.prefixLength) {
            if (idx.prefix.startsWith(targetNode.prefix)) {     // prefix match
                return idx;
            }
        } else {
            // The target extends this node's prefix. The search descends to the first child that
            // also matches and falls back to this node as the closest ancestor when none does.
            if (targetNode.prefix.startsWith(idx.prefix)) {     // prefix match
                if (SafeCollections.size(idx.children) <= 0) {
                    return idx;
                }
                Iterator<TreeNode> it = SafeCollections.iterator(idx.children);
                while (it.hasNext()) {
                    TreeNode subNode = it.next();
                    TreeNode matchNode = findMatchNode(targetNode, subNode);
                    if (matchNode != null) {
                        return matchNode;
                    }
                }
                return idx;
            }
        }
        return null;
    }

    /**
     * 将目标节点插入到树中合适的位置，所有已有的模式会直接插入到树中
     */
    public boolean insertNode(TreeNode targetNode, TreeNode root) {
        if (root == null || targetNode == null) {
            Logger2.error("NetAdapter.PrefixTree", "node null");
            return false;
        }

        // With the shared root, the result is either the node whose prefix equals the target's, a
        // deeper node the target must sit above, or the deepest ancestor of the target.
        TreeNode bestMatchNode = findMatchNode(targetNode, root);
        if (bestMatchNode == null) {
            Logger2.error("NetAdapter.PrefixTree", "insertTreeNode fail");
            return false;
        }
        Logger2.debug("NetAdapter.PrefixTree", "inputTreeNode prefix:" + targetNode.prefix + " bestMatchNode prefix:" + bestMatchNode.prefix);
        // An equal length here implies an equal prefix, given how findMatchNode chooses. The
        // target's patterns are appended to the existing node's list, and the target node itself
        // is not linked into the tree.
        if (bestMatchNode.prefixLength == targetNode.prefixLength) {
            List<PatternEntity> patternEntityList = bestMatchNode.patternEntities;
            if (patternEntityList == null) {
                patternEntityList = new LinkedList<>();
            }
            List<PatternEntity> inputPatternEntities = targetNode.patternEntities;
            if (SafeCollections.size(inputPatternEntities) > 0) {
                patternEntityList.addAll(inputPatternEntities);
            }
            return true;
        }

        // The target is longer, so the code looks for an existing child that shares more than
        // bestMatchNode's prefix with it; the first such child is used.
        if (targetNode.prefixLength > bestMatchNode.prefixLength) {
            String commonPrefix = "";
            TreeNode commonChild = null;
            if (SafeCollections.size(bestMatchNode.children) > 0) {
                Iterator<TreeNode> it = SafeCollections.iterator(bestMatchNode.children);
                while (it.hasNext()) {
                    TreeNode child = it.next();
                    String prefix = commonPrefix(targetNode, child);
                    if (SafeCollections.length(prefix) > bestMatchNode.prefixLength) {
                        commonChild = child;
                        commonPrefix = prefix;
                        break;
                    }
                    commonPrefix = prefix;
                }
            }

            // Split case: an intermediate node holding the common prefix and no patterns adopts
            // both nodes. Example: a root with child "/api/user/" and target "/api/order/" share
            // "/api/", so the root gets a new child "/api/" whose children are the target,
            // searched first, and then "/api/user/".
            if (commonChild != null && !TextUtils.isEmpty(commonPrefix)) {
                TreeNode newParentNode = new TreeNode();
                newParentNode.prefix = commonPrefix;
                newParentNode.prefixLength = SafeCollections.length(commonPrefix);
                newParentNode.children = new LinkedList<>();
                newParentNode.patternEntities = new LinkedList<>();
                newParentNode.parent = bestMatchNode;
                newParentNode.children.add(targetNode);
                newParentNode.children.add(commonChild);
                bestMatchNode.children.remove(commonChild);
                bestMatchNode.children.add(newParentNode);
                targetNode.parent = newParentNode;
                commonChild.parent = newParentNode;
            } else {
                // With no overlapping child, the target becomes the last child and is searched
                // after its existing siblings.
                bestMatchNode.children.add(targetNode);
                targetNode.parent = bestMatchNode;
            }
        } else {
            // The target is shorter than bestMatchNode, so it takes bestMatchNode's place under
            // the same parent and adopts it. Example: inserting "/api/" when the root holds
            // "/api/user/" yields root, then "/api/", then "/api/user/", with the target placed at
            // the end of the parent's children.
            TreeNode fatherNode = bestMatchNode.parent;
            if (fatherNode != null) {
                fatherNode.children.remove(bestMatchNode);
                fatherNode.children.add(targetNode);
                targetNode.parent = fatherNode;
                targetNode.children.add(bestMatchNode);
                bestMatchNode.parent = targetNode;
            }
        }
        return true;
    }

    /**
     * Compares character by character up to the shorter prefixLength and stops at the first
     * difference. "/api/order/" and "/api/user/" give "/api/", and prefixes with different first
     * characters give "".
     */
    private String commonPrefix(TreeNode node1, TreeNode node2) {
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < Math.min(node1.prefixLength, node2.prefixLength); i++) {
            if (node1.prefix.charAt(i) != node2.prefix.charAt(i)) {
                break;
            }
            prefix.append(node1.prefix.charAt(i));
        }
        return prefix.toString();
    }

    public static final class PatternEntity {
        String pattern = "";        // 括号内的模式串（含括号）
        String suffix = "";         // 右括号之后的后缀
        String origin = "";         // 原始路径，匹配时作为正则使用

        @Override
        public String toString() {
            return "patternStr:" + pattern + ";suffixStr:" + suffix + ";originStr:" + origin;
        }
    }

    public static final class TreeNode {
        String prefix = "";
        int prefixLength = 0;
        List<PatternEntity> patternEntities = new LinkedList<>();
        /**
         * Back-link that insertNode uses to splice a shorter target above an existing node. It is
         * null for the root and for nodes fresh from buildTree.
         */
        TreeNode parent = null;
        /**
         * findOriginPath searches children in list order, so insertion and splicing order decide
         * which of two matching subtrees answers first.
         */
        List<TreeNode> children = new LinkedList<>();

        @Override
        public String toString() {
            String childrenStr = "";
            if (SafeCollections.size(children) > 0) {
                Iterator<TreeNode> it = SafeCollections.iterator(children);
                while (it.hasNext()) {
                    childrenStr += it.next().prefix;
                    childrenStr += "; ";
                }
            }
            return "prefix:" + prefix + ";\n" +
                    "father:" + (parent != null ? parent.prefix : "") + ";\n" +
                    "childs:" + childrenStr + ";\n" +
                    "patternEntityList:" + patternEntities.toString();
        }
    }
}
