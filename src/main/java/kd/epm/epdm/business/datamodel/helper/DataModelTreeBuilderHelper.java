/*
 * Supplies the tree builder for the data model catalog and stores a built tree in the page cache
 * as JSON. The builder extends the common tree builder only to copy each row's long number and
 * type onto its node.
 */
package kd.epm.epdm.business.datamodel.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * 数据模型目录树构建
 */
public class DataModelTreeBuilderHelper {

    /** 页面缓存中树节点的键后缀 */
    private static final String CACHE_KEY = "_treenode";

    /**
     * 按上下文的目录实体构建树，目录节点带长编码和类型
     */
    public static AbstractTreeBuilder buildTree(DynamicTreeContext context, TreeView treeView) {
        return new CatalogTreeBuilder(context);
    }

    /**
     * 将构建好的树缓存到页面，供展开、搜索使用
     */
    public static void cacheNode(TreeView treeView, TreeNode root) {
        // Without a view there is no page cache, so nothing is stored.
        IFormView view = treeView.getView();
        if (view != null) {
            // The key is the tree control's key plus "_treenode", so each tree on a page has its
            // own entry and each call overwrites the previous one.
            view.getPageCache().put(treeView.getKey() + CACHE_KEY, JSON.toJSONString(root));
        }
    }

    private static class CatalogTreeBuilder extends AbstractTreeBuilder {

        CatalogTreeBuilder(DynamicTreeContext context) {
            super(context);
        }

        @Override
        protected TreeNode createNode(DynamicObject row) {
            TreeNode node = super.createNode(row);
            node.setLongNumber(row.getString("long_number"));
            node.setType(row.getString("type"));
            return node;
        }
    }

    private DataModelTreeBuilderHelper() {
    }
}
