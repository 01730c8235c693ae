package z.bradalor.game;

import javax.microedition.lcdui.Graphics;

public final class MenuCursor
{

	// Constants for cursor configuration
	private static int yOffset = 8;
	private static int arrowOffset = 2;
	private int arrowSize = (yOffset - 2 * arrowOffset);

	public static int cursorType;
	private static int cursorX, cursorY, cursorWidth, cursorHeight;
	public static int gap;
	private int navMode = 0;
	public boolean wrapAround;
	public int selectedIndex;
	public int scrollOffset = -1;
	public static int firstDrawIndex, lastDrawIndex;
	public int itemHeights[];
	private static int ytot = 0;
	private int scrollDir = -1;


	// Set the selected item
	public final void setIndex(int idx)
	{
		if (idx > cursorHeight / (itemHeights[0] + gap)) {
			firstDrawIndex = idx - cursorHeight / (itemHeights[0] + gap);
			lastDrawIndex = idx;
			scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
		}
		selectedIndex = idx;
	}

	public final void init(int cursorType, int planeBox[], int[] itemHeights,
		int reserved, boolean cachedItems, int spacing)
	{
		MenuCursor.cursorType = cursorType;
		cursorX = planeBox[0];
		cursorY = planeBox[1] + yOffset;
		cursorWidth = planeBox[2];
		cursorHeight = planeBox[3] - 2 * yOffset;
		this.itemHeights = itemHeights;
		gap = 4;
		navMode = 0;
		wrapAround = navMode != 1;
		selectedIndex = 0;
		firstDrawIndex = 0;
		scrollOffset = -1;
		ytot = sumSizes(itemHeights.length - 1, true);
		boolean allSameSize = true;
		int commonSize = itemHeights[0];
		for (int i = 1; i < itemHeights.length && allSameSize; i++)
			if (commonSize != itemHeights[i])
				allSameSize = false;
		if (ytot <= cursorHeight) {
			scrollOffset = cursorY + (cursorHeight - ytot >> 1);
		} else {
			if (allSameSize) { // list is longer than fits: shrink the visible area to whole items and center it
				if (true) {
					int fitItems = cursorHeight / (itemHeights[0] + gap);
					int fitHeight = fitItems * (itemHeights[0] + gap);
					if (fitHeight + itemHeights[0] <= cursorHeight)
						fitHeight += itemHeights[0];
					else
						fitHeight -= gap;
					cursorY += cursorHeight - fitHeight >> 1;
					cursorHeight = fitHeight;
				}
			}
			if (scrollOffset == -1)
				scrollOffset = cursorY - sumSizes(firstDrawIndex - 1, true);
		}
		recomputeVisible();
	}

	private void recomputeVisible()
	{
		firstDrawIndex = -1;
		lastDrawIndex = itemHeights.length - 1;
		int y = scrollOffset;
		for (int i = 0; i < itemHeights.length; i++) {
			if (firstDrawIndex == -1 && y + itemHeights[i] > cursorY)
				firstDrawIndex = i;
			if (y >= cursorY + cursorHeight) {
				lastDrawIndex = i - 1;
				break;
			}
			y += itemHeights[i] + gap;
		}
	}

	private int sumSizes(int idx, boolean includeLast)
	{
		int total = 0;
		for (int i = 0; i <= idx && i < itemHeights.length; i++) {
			total += itemHeights[i];
			if (i < itemHeights.length - 1 && (i < idx || includeLast == true))
				total += gap;
		}
		return total;
	}

	private void scroll(long firedCount, int dir, int acc)
	{
		int temp=0;
		scrollDir = dir;
		if (itemHeights == null)
			return;
		if (navMode == 0) {
			if (scrollDir == 0) {
				if (selectedIndex < itemHeights.length - 1)
					selectedIndex++;
				else if (firstDrawIndex != 0) {    // wraparound menu
					selectedIndex = 0;
					firstDrawIndex = 0;
					lastDrawIndex = cursorHeight / (itemHeights[0] + gap);
					scrollOffset = cursorY;
				} else
					selectedIndex = 0;
				if (ytot > cursorHeight && selectedIndex >= lastDrawIndex) {
					lastDrawIndex = selectedIndex + 1;
					if (lastDrawIndex > itemHeights.length - 1)
						lastDrawIndex = itemHeights.length - 1;
				} else if (selectedIndex < lastDrawIndex - 1 || scrollOffset + sumSizes(lastDrawIndex, false) <= cursorY + cursorHeight)
					return;
				scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
				temp = sumSizes(selectedIndex - 1, true);
				if (scrollOffset + temp < cursorY)
					scrollOffset = cursorY - temp;
				if (scrollOffset > cursorY)
					scrollOffset = cursorY;
			} 
			else if (scrollDir == 1) {
				if (selectedIndex > 0)
					selectedIndex--;
				else if (lastDrawIndex != itemHeights.length - 1) {
					selectedIndex = itemHeights.length - 1;
					firstDrawIndex = itemHeights.length - cursorHeight / (itemHeights[0] + gap) - 1;
					lastDrawIndex = itemHeights.length - 1;
					scrollOffset = cursorY + cursorHeight - sumSizes(lastDrawIndex, false);
				} else
					selectedIndex = itemHeights.length - 1;
				if (ytot > cursorHeight && selectedIndex <= firstDrawIndex) {
					firstDrawIndex = selectedIndex - 1;
					if (firstDrawIndex < 0)
						firstDrawIndex = 0;
				} else if (selectedIndex != firstDrawIndex + 1 || scrollOffset + sumSizes(firstDrawIndex - 1, false) >= cursorY)
					return;
				scrollOffset = cursorY - sumSizes(firstDrawIndex - 1, true);
				temp = sumSizes(selectedIndex, false);
				if (scrollOffset + temp > cursorY + cursorHeight)
					scrollOffset = cursorY + cursorHeight - temp;
				if (scrollOffset + ytot < cursorY + cursorHeight)
					scrollOffset = cursorY;
			}
		} 
		else if (navMode == 1 && ytot > cursorHeight) {    // free scrolling by pixels
			if (scrollDir == 0) {
				scrollOffset -= 2;
				if (scrollOffset + ytot < cursorY + cursorHeight)
					scrollOffset = cursorY + cursorHeight - ytot;
			} else if (scrollDir == 1) {
				scrollOffset += 2;
				if (scrollOffset > cursorY)
					scrollOffset = cursorY;
			}
		}
		recomputeVisible();
	}

	public final void handleKey(char key, long firedCount)
	{
		scrollDir = -1;
		switch (key) {
			case '\u0006':
			case '8':
				scroll(firedCount, 0, 2);
				break;
			case '\u0005':
			case '2':
				scroll(firedCount, 1, 2);
				break;
		}
	}
	// The y offset of the first drawn menu item
	public final int offsetOfFirst()
	{
		int y = scrollOffset;
		for (int i = 0; i < firstDrawIndex; i++)
			y += itemHeights[i] + gap;
		return y;
	}

	// The vertical distance between menu item i and i+1
	public final int spanOf(int i)
	{
		return itemHeights[i] + gap;
	}

	// Draws the scroll arrows above and below the list when not all items fit
	public final void draw(Graphics g, int color)
	{
		if (lastDrawIndex - firstDrawIndex == itemHeights.length - 1)
			return;
		int x = cursorX + (cursorWidth >> 1);
		g.setClip(0, 0, 176, 208);
		drawArrow(g, x, cursorY - yOffset + arrowOffset, arrowSize, true, color);
		drawArrow(g, x, cursorY + cursorHeight + arrowOffset,
			arrowSize, false, color);
	}

	private static void drawArrow(Graphics g, int x, int y, int height,
								boolean pointUp, int color)
	{
		g.setColor(color);
		int halfWidth = 0;
		if (!pointUp)
			halfWidth = height - 1;
		for (int i = 0; i < height; i++)
			g.drawLine(x - (halfWidth - i),
				y + i, x + (halfWidth - i), y + i);
	}
}
