package com.apptimize;

import java.util.List;

public interface TreeNode {

    boolean matches(RuleVisitor visitor);

    List<TreeNode> getChildren();
}
