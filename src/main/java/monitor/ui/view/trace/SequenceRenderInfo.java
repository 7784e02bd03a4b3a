package monitor.ui.view.trace;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import monitor.Globals;
import monitor.gdb.ConnectionBusyException;
import monitor.gdb.GDB;
import monitor.gdb.instruction.Instruction;
import monitor.gdb.trace.Block;
import monitor.gdb.trace.BlockGroup;
import monitor.gdb.trace.BlockType;
import monitor.gdb.trace.InstructionBlock;
import monitor.gdb.trace.MarkerBlock;
import monitor.gdb.trace.RepeatBlock;
import monitor.gdb.trace.Sequence;
import monitor.gdb.trace.SequenceBlock;
import monitor.misc.NodeLinkedList;
import monitor.misc.Tree;
import monitor.ui.view.disassembly.InstructionLineRenderer;

/**
 * Class which holds rendering information for a trace sequence.
 */
class SequenceRenderInfo {
    /**
     * Render data for one trace sequence. The constructor builds and colors the tree, but sizes
     * and positions stay unset until calculateRenderDimensions is called.
     */
    private GDB gdb;
    private Sequence seq;
    /**
     * The root node has no block render info and depth 0. Top-level blocks sit at depth 1.
     */
    private Tree<NodeRenderInfo> renderTree;    // Tree used to render the sequence. Each node in the tree corresponds to an element in the sequence
    private int maxDepth;
    /**
     * Info is cached per block, so a block referenced from several places shares one ID, size and
     * color across all its nodes.
     */
    private HashMap<Block, BlockRenderInfo> blockRenderInfoMap;    // Map of block objects to block rendering information
    /**
     * Index of the next ID handed to convertToIdString. Only instruction blocks and block groups
     * consume one.
     */
    private int idStringsAssigned;              // The number of ID strings which have been assigned
    private final int charWidth;
    private final int charHeight;
    private final int charAscent;
    private Dimension renderTreeSize;           // The dimensions required to render the tree

    public static final long TIME_BETWEEN_QUERY_ATTEMPTS = 10;   // The time (in ms) to wait before attempting to execute a query on the GDB connection again
    public static final int GAP_BETWEEN_BLOCKS = 1;              // The vertical height between blocks

    /**
     * Class which holds the rendering information for a tree node in the render tree.
     */
    public static class NodeRenderInfo {
        private final BlockRenderInfo blockRenderInfo;  // The rendering information for the corresponding block
        private final int repeatCount;                  // The number of times the block is repeated (used when collapsing repeats of the same block)
        private final int depth;                        // The depth of the node in the render tree
        private int topY;                               // The y (pixel) position of the top of the tree node (measured from the zero coordinate of the top-level node)
        private int renderHeight;                       // The total render height of the node
        private int renderWidth;                        // The total render width of the node
        private boolean collapsed;                      // Indicates whether the render tree node is collapsed, meaning its children are not rendered

        /**
         * Constructs a node rendering info object for the given block.
         *
         * @param blockRenderInfo The block render info associated with the node contain the render info
         * @param depth The depth of the node in the render tree
         * @param repeatCount The number of times this node is repeated
         */
        public NodeRenderInfo(BlockRenderInfo blockRenderInfo, int depth, int repeatCount) {
            this.blockRenderInfo = blockRenderInfo;
            this.depth = depth;

            // -1 marks a size or position that calculateRenderDimensions has not yet set.
            renderHeight = -1;
            renderWidth = -1;
            topY = -1;
            collapsed = false;

            this.repeatCount = repeatCount;
        }

        /**
         * Gets a reference to the block render info stored in this node.
         *
         * @return The block render info
         */
        public BlockRenderInfo getBlockRenderInfo() {
            return blockRenderInfo;
        }

        /**
         * Gets the depth of the node in the render tree.
         *
         * @return The depth
         */
        public int getDepth() {
            return depth;
        }

        /**
         * Gets the number of times this node is repeated.
         *
         * @return The number of times this node is repeated
         */
        public int getRepeatCount() {
            return repeatCount;
        }

        /**
         * Gets the render height for the node.
         *
         * @return The node render height
         */
        public int getRenderHeight() {
            return renderHeight;
        }

        /**
         * Sets the render height for the node.
         *
         * @param renderHeight The node render height
         */
        public void setRenderHeight(int renderHeight) {
            this.renderHeight = renderHeight;
        }

        /**
         * Gets the render width for the node.
         *
         * @return The node render width
         */
        public int getRenderWidth() {
            return renderWidth;
        }

        /**
         * Sets the render width for the node.
         *
         * @param renderWidth The node render width
         */
        public void setRenderWidth(int renderWidth) {
            this.renderWidth = renderWidth;
        }

        /**
         * Gets the y-position of the top of the node, relative to the top level node.
         *
         * @return The y-position
         */
        public int getTopY() {
            return topY;
        }

        /**
         * Sets the y-position of the top of the node, relative to the top level node.
         *
         * @param topY The y-position
         */
        public void setTopY(int topY) {
            this.topY = topY;
        }

        /**
         * Indicates whether the node is collapsed when rendered.
         *
         * @return true if the node should be rendered collapsed, false otherwise
         */
        public boolean isCollapsed() {
            return collapsed;
        }

        /**
         * Specifies whether the node is collapsed when rendered.
         *
         * @param collapsed true if the node should be rendered collapsed, false otherwise
         */
        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        /**
         * Converts the node rendering information to a string.
         *
         * @return The node rendering information as a string
         */
        @Override
        public String toString() {
            StringBuilder str;

            str = new StringBuilder();
            str.append("blockRenderInfo={");
            str.append(blockRenderInfo != null ? blockRenderInfo.toString() : null);
            str.append("},topY=");
            str.append(topY);
            str.append(",renderHeight=");
            str.append(renderHeight);
            str.append(",renderWidth=");
            str.append(renderWidth);
            str.append(",collapsed=");
            str.append(collapsed);
            str.append(",repeatCount=");
            str.append(repeatCount);

            return str.toString();
        }
    }

    /**
     * Constructs a sequence render information object.
     *
     * @param gdb A reference to a GDB object to use to obtain information about the sequence which cannot be stored locally (i.e. blocks of machine code)
     * @param seq The sequence to produce render information for
     * @param charWidth The width of a character (pixels)
     * @param charHeight The height of a character (pixels)
     * @param charAscent The ascent of a character (pixels)
     */
    public SequenceRenderInfo(GDB gdb, Sequence seq, int charWidth, int charHeight, int charAscent) {
        this.gdb = gdb;
        this.seq = seq;
        this.charWidth = charWidth;
        this.charHeight = charHeight;
        this.charAscent = charAscent;

        idStringsAssigned = 0;
        maxDepth = 0;
        renderTreeSize = null;
        // Only the tree is built here. renderTreeSize stays null until calculateRenderDimensions
        // runs.
        buildRenderTree();
    }

    /**
     * Gets a reference to the sequence for which rendering information has been produced.
     *
     * @return The sequence
     */
    public Sequence getSequence() {
        return seq;
    }

    /**
     * Gets a reference to the render tree used to render the sequence.
     *
     * @return The render tree
     */
    public Tree<NodeRenderInfo> getRenderTree() {
        return renderTree;
    }

    /**
     * Gets the dimensions (width and height) required to render the sequence.
     *
     * @return The render tree size
     */
    public Dimension getRenderTreeSize() {
        // Null until calculateRenderDimensions has been called at least once.
        return renderTreeSize;
    }

    /**
     * Gets the maximum depth of any blocks in the sequence.
     *
     * @return The maximum depth
     */
    public int getMaxDepth() {
        return maxDepth;
    }

    /**
     * Calculates the render dimensions of the sequence. This method must be called every time
     * changes are made to the render tree in order to update the dimensions.
     */
    public void calculateRenderDimensions() {
        Tree.Node<NodeRenderInfo> rootNode;
        NodeRenderInfo rootRenderInfo;

        rootNode = renderTree.getRootNode();
        rootRenderInfo = rootNode.value;
        // The root is laid out at y = 0. A sequence with no renderable blocks leaves the root as a
        // leaf without block info, so its size stays (-1, -1).
        calculateRenderDimensions(rootNode, 0);
        renderTreeSize = new Dimension(rootRenderInfo.getRenderWidth(), rootRenderInfo.getRenderHeight());
    }

    /**
     * Calculates the render dimensions of a given tree node.
     *
     * @param node The node to get the dimensions for
     * @param curTop The y-position (pixels) of the top of the node (relative to the top-level node)
     */
    private void calculateRenderDimensions(Tree.Node<NodeRenderInfo> node, int curTop) {
        NodeRenderInfo nodeRenderInfo;
        NodeRenderInfo childNodeRenderInfo;
        BlockRenderInfo blockRenderInfo;
        NodeLinkedList<Tree.Node<NodeRenderInfo>> childList;
        NodeLinkedList.Node<Tree.Node<NodeRenderInfo>> curChildNode;
        Tree.Node<NodeRenderInfo> treeChildNode;
        int maxWidth, renderHeight, blockHeight, blockWidth;

        // Children are stacked top to bottom with a one pixel gap between siblings. The node is as
        // tall as the stack and as wide as its widest child. For example, children of height 10,
        // 20 and 5 starting at 0 get tops 0, 11 and 32, and the parent height is 37.
        nodeRenderInfo = node.value;
        blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
        nodeRenderInfo.setTopY(curTop);

        if (!nodeRenderInfo.isCollapsed()) {
            if (!node.isLeaf()) {
                // A non-leaf node is assumed to have a non-empty child list, since the head is
                // dereferenced without a null check.
                childList = node.getChildList();
                curChildNode = childList.getHead();
                maxWidth = 0;

                while (true) {
                    treeChildNode = curChildNode.value;
                    childNodeRenderInfo = treeChildNode.value;
                    // The child's topY is set by the recursive call. Its height must be known
                    // before the next sibling can be placed.
                    calculateRenderDimensions(treeChildNode, curTop);
                    curTop += childNodeRenderInfo.getRenderHeight();

                    if (childNodeRenderInfo.getRenderWidth() > maxWidth) {
                        maxWidth = childNodeRenderInfo.getRenderWidth();
                    }

                    curChildNode = curChildNode.getNext();

                    if (curChildNode == null) {
                        break;
                    }

                    // The gap is added only between siblings, never after the last child, so the
                    // parent's height ends exactly at its last child's bottom.
                    curTop++;
                }

                // The node's own block size is not added here. Only the children's stack counts,
                // and block groups are created with zero size anyway.
                renderHeight = curTop - nodeRenderInfo.getTopY();
                nodeRenderInfo.setRenderHeight(renderHeight);
                nodeRenderInfo.setRenderWidth(maxWidth);
            }
            else {
                if (blockRenderInfo != null) {
                    blockHeight = blockRenderInfo.getHeight();
                    nodeRenderInfo.setRenderHeight(blockHeight);
                    curTop += blockHeight;

                    blockWidth = blockRenderInfo.getWidth();
                    nodeRenderInfo.setRenderWidth(blockWidth);
                }
            }
        }
        else {
            // A collapsed node is drawn as its ID string on one text line. Its block info must be
            // non-null, so the root cannot be collapsed. Marker blocks have an empty ID and get
            // width 0.
            nodeRenderInfo.setRenderHeight(charHeight);
            nodeRenderInfo.setRenderWidth(blockRenderInfo.getId().length() * charWidth);
        }
    }

    /**
     * Builds a render tree for the sequence.
     */
    private void buildRenderTree() {
        Tree.Node<NodeRenderInfo> rootNode;
        NodeLinkedList.Node<Block> currentNode;
        NodeLinkedList<Block> traceSeqList;
        Block block;

        // Create the root node
        renderTree = new Tree<NodeRenderInfo>(new NodeRenderInfo(null, 0, 1));
        blockRenderInfoMap = new HashMap<Block, BlockRenderInfo>();
        traceSeqList = seq.getList();
        currentNode = traceSeqList.getHead();
        rootNode = renderTree.getRootNode();

        // Iterate over the elements in the top-level trace sequence to build the render tree
        while (currentNode != null) {
            // Append the current trace sequence block node to the render tree
            block = currentNode.value;
            // Top-level blocks start with a repeat count of 1 unless a RepeatBlock wraps them.
            buildRenderTree(block, rootNode, 1);
            currentNode = currentNode.getNext();
        }

        // Color the render tree
        colorRenderTree();
    }

    /**
     * Builds a render tree starting at the given root node.
     *
     * @param block The block to build render tree for
     * @param parentNode The parent for the newly added node
     * @param repeatCount The number of times the block is repeated
     */
    private void buildRenderTree(Block block, Tree.Node<NodeRenderInfo> parentNode, int repeatCount) {
        BlockRenderInfo blockRenderInfo;
        NodeRenderInfo nodeRenderInfo;
        NodeLinkedList<Tree.Node<NodeRenderInfo>> parentChildList;
        NodeLinkedList<Tree.Node<NodeRenderInfo>> childList;
        NodeLinkedList.Node<Tree.Node<NodeRenderInfo>> curChildNode;
        NodeRenderInfo childNodeRenderInfo;
        Tree.Node<NodeRenderInfo> blockTopNode;
        RepeatBlock repBlock;
        Block[] seqBlocks;
        Block childBlock;

        // Create the node for the render tree
        if (block instanceof RepeatBlock) {
            // A repeat block gets no node of its own. The wrapped block's node carries the count
            // instead. A repeat nested in a repeat keeps only the inner count, because the
            // incoming count is not used.
            repBlock = (RepeatBlock)block;
            buildRenderTree(repBlock.getBlock(), parentNode, repBlock.getRepeatCount());
        }
        else {
            // Blocks without render info get no node, and none of their sub-blocks are added
            // either.
            blockRenderInfo = getBlockRenderInfo(block);

            if (blockRenderInfo != null) {
                nodeRenderInfo = new NodeRenderInfo(blockRenderInfo, parentNode.value.getDepth() + 1, repeatCount);

                if (nodeRenderInfo.getDepth() > maxDepth) {
                    maxDepth = nodeRenderInfo.getDepth();
                }

                // The removeTail call below relies on this new node being the parent's last child.
                // The recursion only appends to blockTopNode, so nothing else is added to the
                // parent in between.
                blockTopNode = parentNode.addChild(nodeRenderInfo);

                // If the block is a trace sequence, add all sub-blocks to the render tree
                if (block instanceof SequenceBlock) {
                    // Generate child nodes for the block
                    seqBlocks = ((SequenceBlock)block).getBlocks();

                    for (int i = 0; i < seqBlocks.length; i++) {
                        buildRenderTree(seqBlocks[i], blockTopNode, 1);
                    }

                    // If the new sequence block node has at most one child node then there is no need to display the new node - we just need to remove
                    // the newly created node and add the child node (if any) to the parent
                    childList = blockTopNode.getChildList();

                    // A sequence block with no children disappears entirely. One with a single
                    // child is replaced by that child. The sequence block's own repeat count is
                    // dropped, and the child keeps its own.
                    if (childList.size() <= 1) {
                        // Remove the newly added sequence block node from the parent
                        parentChildList = parentNode.getChildList();
                        parentChildList.removeTail();

                        // Add the single sequence block child node as a child of the parent instead
                        curChildNode = childList.getHead();

                        if (curChildNode != null) {
                            childNodeRenderInfo = curChildNode.value.value;
                            childBlock = childNodeRenderInfo.getBlockRenderInfo().getBlock();
                            // The child is rebuilt rather than moved so that its depth and its
                            // subtree's depths are recomputed one level higher. Cached block info
                            // means no second disassembly.
                            buildRenderTree(childBlock, parentNode, childNodeRenderInfo.getRepeatCount());
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigns colors to all top-level blocks.
     */
    private void colorRenderTree() {
        // Only top-level nodes of instruction or instruction group type are colored, together with
        // their subtrees. The color index carries over from one top-level node to the next, so
        // successive nodes continue through the palette instead of restarting at its first color.
        Color[] colors;
        Tree.Node<NodeRenderInfo> rootNode;
        NodeLinkedList.Node<Tree.Node<NodeRenderInfo>> childNode;
        NodeLinkedList<Tree.Node<NodeRenderInfo>> rootChildList;
        NodeRenderInfo nodeRenderInfo;
        BlockRenderInfo blockRenderInfo;
        BlockType nodeBlockType;
        int colorIndex;
        Set<Color> doNotUseColors;

        colors = BlockColors.BLOCK_COLORS;
        rootNode = renderTree.getRootNode();
        rootChildList = rootNode.getChildList();

        if (rootChildList != null) {
            // Color each top-level node which refers to either an instruction or instruction group
            doNotUseColors = new HashSet<Color>();
            colorIndex = 0;
            childNode = rootChildList.getHead();

            while (childNode != null) {
                nodeRenderInfo = childNode.value.value;
                blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();
                nodeBlockType = blockRenderInfo.getBlock().getType();

                if (nodeBlockType == BlockType.INSTRUCTION || nodeBlockType == BlockType.INSTRUCTION_GROUP) {
                    // The returned index is where the next top-level node starts its color search.
                    colorIndex = colorTopLevelNode(childNode.value, colors, colorIndex, doNotUseColors);
                }

                childNode = childNode.getNext();
            }
        }
    }

    /**
     * Assigns colors to all uncolored blocks nested within the given top level node, avoiding colors already
     * assigned to blocks within that node.
     *
     * @param topLevelNode The top level node to assign colors to
     * @param colors The colors that may be used to color blocks
     * @param colorStartIndex The zero based index of the color to start from for coloring blocks
     * @param topLvlDoNotUseColors A set containing the colors that should not be used for top level blocks. This is the set
     * of all colors already used for coloring top level blocks.
     * @return The index of the next color to use
     */
    private int colorTopLevelNode(Tree.Node<NodeRenderInfo> topLevelNode, Color[] colors, int colorStartIndex, Set<Color> topLvlDoNotUseColors) {
        BlockRenderInfo blockRenderInfo;
        ColorNodeVisitor colorNodeVisitor;
        NodeRenderInfo nodeRenderInfo;
        Set<Color> doNotUseColors;

        nodeRenderInfo = topLevelNode.value;
        blockRenderInfo = nodeRenderInfo.getBlockRenderInfo();

        // A top-level block that already has a color is shared with an earlier top-level node,
        // whose traversal already colored it. Its whole subtree is therefore skipped.
        if (blockRenderInfo.getColor() == null) {
            // Build a set of the colors that should be avoided when assigning colors
            doNotUseColors = new HashSet<Color>();

            // Collect the colors already present in this subtree, from blocks shared with earlier
            // top-level nodes. New colors picked here then differ from them. Any white block adds
            // white to the set.
            topLevelNode.depthTraversal(new Tree.Visitor<NodeRenderInfo>() {
                public void visit(Tree.Node<NodeRenderInfo> node) {
                    BlockRenderInfo blockRenderInfo;

                    blockRenderInfo = node.value.getBlockRenderInfo();

                    if (blockRenderInfo.getColor() != null) {
                        doNotUseColors.add(blockRenderInfo.getColor());
                    }
                }
            });

            // Assign colors to all blocks nested within this top-level node
            colorNodeVisitor = new ColorNodeVisitor(colors, colorStartIndex, doNotUseColors);
            topLevelNode.depthTraversal(colorNodeVisitor);

            // The visitor's index has been advanced past every color it reserved.
            return colorNodeVisitor.getColorStartIndex();
        }
        else {
            // The color assigned to the top-level block should not be used for assigning colors to other top-level blocks
            topLvlDoNotUseColors.add(blockRenderInfo.getColor());
            // The start index is unchanged because nothing was colored.
            return colorStartIndex;
        }
    }

    /**
     * Class used to assign colors to nodes during a depth traversal visit operation. Note that the color assigned
     * to each node (i.e. the color assigned to the block that the node corresponds to) will be based on the refCount
     * of the block, the set of colors that are not allowed (i.e. that should not be assigned) and the index of the
     * next color in the colors array.
     */
    private class ColorNodeVisitor implements Tree.Visitor<NodeRenderInfo> {
        private final Color[] colors;            // The colors that may be used for blocks
        private int colorStartIndex;             // The index of the next color to use in the colors array
        private final Set<Color> doNotUseColors; // Colors that should not be assigned to blocks

        /**
         * Constructs an node visitor used to assign colors to block render info.
         *
         * @param colors The colors that may be used for blocks
         * @param colorStartIndex The index of the next color to use in the colors array
         * @param doNotUseColors The set of colors that should not be assigned. This set will be updated with any colors used for blocks as well.
         */
        public ColorNodeVisitor(Color[] colors, int colorStartIndex, Set<Color> doNotUseColors) {
            this.colors = colors;
            this.colorStartIndex = colorStartIndex;
            this.doNotUseColors = doNotUseColors;
        }

        /**
         * Visits a tree node and assigns the appropriate color to the node.
         *
         * @param node The node to visit
         */
        public void visit(Tree.Node<NodeRenderInfo> node) {
            BlockRenderInfo blockRenderInfo;
            int index;

            blockRenderInfo = node.value.getBlockRenderInfo();

            // A block already colored keeps its color. This happens on the second visit to a
            // shared block inside the same subtree.
            if (blockRenderInfo.getColor() == null) {
                index = colorBlock(blockRenderInfo, colors, colorStartIndex, doNotUseColors);

                // A white block, run once or with no palette color free (-1), reserves nothing
                // and leaves the start index as it is.
                if (blockRenderInfo.getColor() != Color.WHITE) {
                    // The returned color is reserved and the start index moves past it, wrapping
                    // at the end. For example, with 8 colors, index 7 is followed by 0.
                    colorStartIndex = index;
                    doNotUseColors.add(colors[colorStartIndex]);
                    if (++colorStartIndex == colors.length) {
                        colorStartIndex = 0;
                    }
                }
            }
        }

        /**
         * Gets the index of the next color to use in the colors array for coloring blocks.
         *
         * @return The index of the next color to use
         */
        public int getColorStartIndex() {
            return colorStartIndex;
        }
    }

    /**
     * Assigns a color to the given block render info. This method should not be called directly but instead
     * only be used as part of the process of assigning colors to all blocks.
     *
     * @param blockRenderInfo The rendering information for the block to be colored
     * @param colors The colors that may be used for coloring blocks
     * @param curColorIndex The index of the color to start searching from
     * @param doNotUseColors Colors that should not be used for the current block
     * @return The index of the color assigned if the block is referenced more than once, -1 if no color was available,
     * or curColorIndex if the block was colored white because it is referenced only once
     */
    private int colorBlock(BlockRenderInfo blockRenderInfo, Color[] colors, int curColorIndex, Set<Color> doNotUseColors) {
        int index;
        Block block;

        block = blockRenderInfo.getBlock();

        // Determine the color to assign to the block
        if (block.getRefCount() > 1) {
            // When the set holds every palette color, none is free. White in the set is no
            // palette color.
            if (!doNotUseColors.containsAll(Arrays.asList(colors))) {
                // There is a color available, so use one which isn't already in use
                index = curColorIndex;

                // Scan forward from curColorIndex, wrapping at the end, for the first color not
                // reserved. For example, with 4 colors, a start of 3 and colors 3 and 0 taken, the
                // result is 1.
                while (doNotUseColors.contains(colors[index])) {
                    index++;
                    if (index == colors.length) {
                        index = 0;
                    }
                }

                // Only blocks referenced more than once get a palette color, so color marks code
                // that appears in several places.
                blockRenderInfo.setColor(colors[index]);
            }
            else {
                // There isn't a color available, so use white
                blockRenderInfo.setColor(Color.WHITE);
                index = -1;
            }
        }
        else {
            // The block is referenced only once, so it can be white
            blockRenderInfo.setColor(Color.WHITE);
            // The index is returned unchanged because no palette color was consumed.
            index = curColorIndex;
        }

        return index;
    }

    /**
     * Gets a BlockRenderInfo object which can be used to render the given block.
     *
     * @param block A block to produce block render info for
     * @return A block render info object, or null if the block did not produce any machine code
     */
    private BlockRenderInfo getBlockRenderInfo(Block block) {
        BlockRenderInfo blockRenderInfo;
        Instruction[] instructions;
        InstructionBlock instrBlock;
        InstructionLineRenderer instrLineRenderer;
        int maxWidth, renderWidth, blockHeight;
        Map<String, Object> renderParameters;

        // See if block render information is already stored for this block
        blockRenderInfo = blockRenderInfoMap.get(block);

        // Instruction blocks, block groups and marker blocks get render info. A marker is one text
        // line tall and 20 characters wide with an empty ID. Any other block type is stored as
        // null and gets no node.
        if (blockRenderInfo == null) {
            // Create a block render information object for the given block
            if (block instanceof InstructionBlock) {
                // If the block doesn't generate machine code then don't create rendering information for it (just return null)
                instrBlock = (InstructionBlock)block;

                // An empty address range produced no machine code. Null is returned without
                // caching, so the check repeats on every lookup.
                if (instrBlock.getStartAddress() == instrBlock.getEndAddress()) {
                    return null;
                }

                // Obtain the block of code corresponding to the block
                instructions = null;

                // A busy connection is retried every TIME_BETWEEN_QUERY_ATTEMPTS ms with no limit,
                // blocking the calling thread. An interrupt only ends the current sleep, and the
                // loop keeps retrying.
                do {
                    try {
                        instructions = gdb.disassembleRegion(instrBlock.getStartAddress(), instrBlock.getEndAddress());
                    }
                    catch (ConnectionBusyException e) {
                        try {
                            Thread.sleep(TIME_BETWEEN_QUERY_ATTEMPTS);
                        }
                        catch (InterruptedException ie) {
                            // Ignore
                        }
                    }
                    catch (IllegalArgumentException e) {
                        // The block doesn't correspond to valid machine code, so don't generate a block render info object
                        return null;
                    }
                } while (instructions == null);

                // Generate the height and width of the block to render
                instrLineRenderer = new InstructionLineRenderer(null, 0L);
                // One renderer is reused for every instruction, with an empty parameter map. The
                // block width is its widest instruction line.
                renderParameters = Collections.emptyMap();
                maxWidth = 0;

                for (int i = 0; i < instructions.length; i++) {
                    instrLineRenderer.setInstruction(instructions[i], instructions[i].getAddress());
                    renderWidth = instrLineRenderer.computeRenderWidth(charWidth, charHeight, charAscent, renderParameters);

                    if (renderWidth > maxWidth) {
                        maxWidth = renderWidth;
                    }
                }

                // Each instruction takes one line. For example, 4 instructions at a charHeight of
                // 15 give 60 pixels, or 75 with the label line below.
                blockHeight = instructions.length * charHeight;

                // One extra line is reserved when a symbol starts at the block's first address.
                if (Globals.gGdb.lookupSymbol(instrBlock.getStartAddress()) != null) {
                    blockHeight += charHeight;
                }

                // IDs are assigned only when info is first created, so they follow the order in
                // which blocks are first reached.
                blockRenderInfo = new BlockRenderInfo(block, convertToIdString(idStringsAssigned++), blockHeight, maxWidth, instructions);
            }
            else if (block instanceof BlockGroup) {
                // A group's size is zero. Its node's size always comes from its children when laid
                // out.
                blockRenderInfo = new BlockRenderInfo(block, convertToIdString(idStringsAssigned++), 0, 0, null);
            }
            else if (block instanceof MarkerBlock) {
                // For marker blocks we generate an empty block of fixed size
                blockRenderInfo = new BlockRenderInfo(block, "", charHeight, 20 * charWidth, null);
            }

            // Add the new render component to the block render component map
            blockRenderInfoMap.put(block, blockRenderInfo);
        }

        return blockRenderInfo;
    }

    /**
     * Converts an int representing the ID of a block to a string representation.
     *
     * @param num The ID of the block
     * @return The string representation (e.g. A, B, C, ..., Z, AA, AB, etc)
     */
    private String convertToIdString(int num) {
        StringBuilder str;
        char ch;

        str = new StringBuilder();

        // Bijective base 26 with no zero digit: 0 gives "A", 25 gives "Z", 26 gives "AA", 27 gives
        // "AB", 701 gives "ZZ" and 702 gives "AAA".
        while (num >= 0) {
            // 65 is 'A' in ASCII, so the remainders 0 to 25 map to 'A' to 'Z'.
            ch = (char)((num % 26) + 65);
            str.insert(0, ch);
            // Subtracting 1 after dividing is what removes the zero digit. For example, 26 yields
            // 'A' and then 0, which yields another 'A'.
            num = (num / 26) - 1;
        }

        return str.toString();
    }
}
