/*
 * Holds the per-block data that the trace view uses for drawing: the trace block, its id, its
 * computed height and width, and its instructions. All of these are fixed when the object is
 * built. Only the colour can change, and it stays null until setColor is called.
 */
package monitor.ui.view.trace;

import java.awt.Color;

import monitor.gdb.instruction.Instruction;
import monitor.gdb.trace.Block;

class BlockRenderInfo
{
	public BlockRenderInfo(Block block, String id, int height, int width, Instruction[] instructions)
	{
		this.block = block;
		this.id = id;
		this.height = height;
		this.width = width;
		this.instructions = instructions;
	}


	public Block getBlock()
	{
		return block;
	}


	public Instruction[] getInstructions()
	{
		return instructions;
	}


	public String getId()
	{
		return id;
	}


	public int getHeight()
	{
		return height;
	}


	public int getWidth()
	{
		return width;
	}


	public Color getColor()
	{
		return color;
	}


	public void setColor(Color color)
	{
		this.color = color;
	}


	/**
	 * The text is built from block.toShortString(), so block must be non-null here. The colour
	 * prints as null until one is set.
	 */
	public String toString()
	{
		StringBuilder str = new StringBuilder();
		str.append("block=");
		str.append(block.toShortString());
		str.append(",id=");
		str.append(id);
		str.append(",height=");
		str.append(height);
		str.append(",width=");
		str.append(width);
		str.append(",color=");
		str.append(color);
		return str.toString();
	}


	/** Indicates that the block height is irrelevant. */
	public static final int IRRELEVANT_HEIGHT = -1;

	private final Block block;
	private final String id;
	private final int height;
	private final int width;
	private final Instruction[] instructions;
	/**
	 * The only field that can change after construction; it is assigned later through setColor.
	 */
	private Color color;
}
