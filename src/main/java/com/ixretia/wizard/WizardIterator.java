package com.ixretia.wizard;

import com.ixretia.wizard.panels.AbstractPanel;

import java.util.ArrayList;

/**
 * Keeps an ordered list of IteratorItem steps and a cursor index used to move forward and back
 * through them. getNextItem and getPreviousItem move the cursor and then fetch, while hasNextItem
 * and hasPreviousItem test the bounds without moving. Inserts and removals shift later items but
 * never adjust the cursor, so changing the list before the cursor changes which item is current.
 */
public class WizardIterator
{
	/**
	 * The list is raw and must hold only IteratorItem objects, since every getter casts to that
	 * type.
	 */
	private ArrayList items;
	/**
	 * This is a zero-based index that starts at 0 and is not range-checked when set. Reading at an
	 * out-of-range index throws IndexOutOfBoundsException from the list.
	 */
	private int currentItemIndex;


	public WizardIterator()
	{
		items = new ArrayList();
		resetCurrentItemIndex();
	}

	/**
	 * Keeps the caller's list itself, so later changes made through either side show in both.
	 */
	public WizardIterator(ArrayList items)
	{
		this.items = items;
		resetCurrentItemIndex();
	}

	public WizardIterator(IteratorItem[] itemArray)
	{
		items = new ArrayList();

		for(int i = 0; i < itemArray.length; i++)
		{
			items.add(itemArray[i]);
		}

		resetCurrentItemIndex();
	}

	/**
	 * titles must be at least as long as contentComponents. When canFinish is null, each item
	 * keeps false. treeNodeType stays 0, and the cursor keeps its default of 0.
	 */
	public WizardIterator(AbstractPanel[] contentComponents, String[] titles, boolean[] canFinish)
	{
		items = new ArrayList();

		for(int i = 0; i < contentComponents.length; i++)
		{
			IteratorItem item = new IteratorItem();
			item.setContentComponent(contentComponents[i]);
			item.setContentTitle(titles[i]);
			if(canFinish != null)
			{
				item.setCanFinish(canFinish[i]);
			}

			items.add(item);
		}
	}

	public void addItem(IteratorItem item)
	{
		items.add(item);
	}

	public void addItem(AbstractPanel contentComponent, String contentTitle, boolean canFinish)
	{
		items.add(new IteratorItem(contentComponent, contentTitle, canFinish));
	}

	public void addItem(AbstractPanel contentComponent, String contentTitle, boolean canFinish, int treeNodeType)
	{
		items.add(new IteratorItem(contentComponent, contentTitle, canFinish, treeNodeType));
	}

	public void addItemOnPosition(IteratorItem item, int index)
	{
		items.add(index, item);
	}

	/**
	 * Inserts right after the cursor so the next getNextItem returns it. Example: with the cursor
	 * at 2, the item goes to index 3 and the old item 3 moves to 4.
	 */
	public void addItemAsNext(IteratorItem item)
	{
		items.add(currentItemIndex + 1, item);
	}

	public void addItemAsNext(AbstractPanel contentComponent, String contentTitle, boolean canFinish)
	{
		items.add(currentItemIndex + 1, new IteratorItem(contentComponent, contentTitle, canFinish));
	}

	public void addItemBefore(IteratorItem item, String title)
	{
		getIndexOfItemByTitle(title);
	}

	public IteratorItem getItemByIndex(int index)
	{
		return (IteratorItem)items.get(index);
	}

	public int getIndexOfItem(IteratorItem item)
	{
		return items.indexOf(item);
	}

	/**
	 * Returns the index of the first item whose title matches, and -1 for a null title or no
	 * match.
	 */
	public int getIndexOfItemByTitle(String title)
	{
		if(title == null)
			return -1;

		for(int i = 0; i < items.size(); i++)
		{
			IteratorItem item = (IteratorItem)items.get(i);
			if(title.equals(item.getContentTitle()))
			{
				return i;
			}
		}
		return -1;
	}

	public void removeItemByIndex(int index)
	{
		items.remove(index);
	}

	/**
	 * Removes every item with this title. Example: for titles [A, B, B, C], removing B deletes the
	 * B at index 1, the i-- step rechecks index 1 and deletes the second B, which leaves [A, C].
	 */
	public void removeItemByTitle(String title)
	{
		if(title == null)
			return;

		for(int i = 0; i < items.size(); i++)
		{
			IteratorItem item = (IteratorItem)items.get(i);
			if(title.equals(item.getContentTitle()))
				{
					items.remove(i);
					// stay on this index, the following item has shifted into it
					i--;
				}
		}
	}

	public IteratorItem getItemByTitle(String title)
	{
		if(title == null)
			return null;

		for(int i = 0; i < items.size(); i++)
		{
			IteratorItem item = (IteratorItem)items.get(i);
			if(title.equals(item.getContentTitle()))
				{
					return item;
				}
		}
		return null;
	}

	/**
	 * The cursor moves before the fetch. If there is no next item, the exception leaves the cursor
	 * one past the end, so check hasNextItem first.
	 */
	public IteratorItem getNextItem()
	{
		currentItemIndex++;
		return getItemByIndex(currentItemIndex);
	}

	public IteratorItem getPreviousItem()
	{
		currentItemIndex--;
		return getItemByIndex(currentItemIndex);
	}

	public IteratorItem getCurrentItem()
	{
		return getItemByIndex(currentItemIndex);
	}

	public int getCurrentItemIndex()
	{
		return currentItemIndex;
	}

	public int getItemCount()
	{
		return items.size();
	}

	public void setCurrentItemIndex(int index)
	{
		this.currentItemIndex = index;
	}

	/**
	 * True when at least one item follows the cursor. Example: with 3 items, cursor 1 gives 3 > 2,
	 * true; cursor 2 gives 3 > 3, false.
	 */
	public boolean hasNextItem()
	{
		if(items.size() > currentItemIndex + 1)
			return true;
		else
			return false;
	}

	/**
	 * IteratorItem does not override equals, so this only matches the same object.
	 */
	public boolean containsItem(IteratorItem item)
	{
		if(items.contains(item))
			return true;
		else
			return false;
	}

	public boolean containsItemByTitle(String title)
	{
		if(getItemByTitle(title) != null)
			return true;
		else
			return false;
	}

	/**
	 * True for any cursor above 0, whatever the list size.
	 */
	public boolean hasPreviousItem()
	{
		if(currentItemIndex > 0)
			return true;
		else
			return false;
	}

	public void resetCurrentItemIndex()
	{
		currentItemIndex = 0;
	}


}
