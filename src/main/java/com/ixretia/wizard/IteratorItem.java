/*
 * Holds one wizard step: the panel to show, its title, whether the wizard may finish from it, and
 * its tree node type, normally one of the four constants below.
 */
package com.ixretia.wizard;

import com.ixretia.wizard.panels.AbstractPanel;

public class IteratorItem
{
	/**
	 * These values are only stored in treeNodeType and returned by its getter.
	 */
	public static final int MAIN = 1;
	public static final int BRANCH_START = 2;
	public static final int BRANCH = 3;
	public static final int BRANCH_END = 4;

	private AbstractPanel contentComponent;
	private String contentTitle;
	private boolean canFinish;
	private int treeNodeType;

	/**
	 * Leaves every field at its default: a null panel and title, canFinish false, and treeNodeType
	 * 0, which matches none of the constants.
	 */
	public IteratorItem()
	{
	}

	public IteratorItem(AbstractPanel contentComponent, String contentTitle, boolean canFinish)
	{
		this.contentComponent = contentComponent;
		this.contentTitle = contentTitle;
		this.canFinish = canFinish;

		// The three-argument form always makes a MAIN item.
		this.treeNodeType = MAIN;
	}

	public IteratorItem(AbstractPanel contentComponent, String contentTitle, boolean canFinish, int treeNodeType)
	{
		this.contentComponent = contentComponent;
		this.contentTitle = contentTitle;
		this.canFinish = canFinish;
		this.treeNodeType = treeNodeType;
	}

	public void setContentComponent(AbstractPanel contentComponent)
	{
		this.contentComponent = contentComponent;
	}

	public AbstractPanel getContentComponent()
	{
		return contentComponent;
	}

	public String getContentTitle()
	{
		return contentTitle;
	}

	public void setContentTitle(String pageTitle)
	{
		this.contentTitle = pageTitle;
	}

	public boolean canFinish()
	{
		return canFinish;
	}

	public void setCanFinish(boolean canFinish)
	{
		this.canFinish = canFinish;
	}

	public int getTreeNodeType()
	{
		return treeNodeType;
	}

	public void setTreeNodeType(int treeNodeType)
	{
		this.treeNodeType = treeNodeType;
	}

}
