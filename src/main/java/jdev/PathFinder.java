/*
 * Finds a route across a tile grid with an A* search. markBlocked, block and unblock set or clear
 * bit 0 of a per-cell mask. findPath resets the preallocated nodes, then expands the head of
 * openList until the goal is closed or the frontier runs dry. addOpen keeps openList sorted by
 * fScore, and updateScore gives each node its cost. The route is left in path as column and row
 * pairs.
 */
package jdev;

import java.util.Vector;

public final class PathFinder
{

	private GameWorld game;
    private PathNode[][] nodes;
    /**
     * Bit 0 marks a cell impassable; every write here touches only that bit.
     */
    private int[][] blocked;
    private PathNode current;
    private byte[][] directions;
    /**
     * Frontier, kept in ascending fScore order by addOpen; node state 1 means open.
     */
    Vector openList;
    Vector closedList;
    private byte goalX;
    private byte goalY;
    /**
     * Result of the last findPath: one byte[] {col, row} per step, start excluded, goal last.
     */
    Vector path;

    /**
     * The start and goal arguments are not stored; the goal comes only from findPath. Columns and
     * rows are counted in bytes, so the loops need both grid sides below 128.
     */
    public PathFinder(GameWorld world, byte startX, byte startY, byte goalX, byte goalY, byte directions[][], int w, int h)
    {
    	game = world;
    	this.goalX = 0;
        this.goalY = 0;
        this.directions = directions;
        blocked = new int[h][w];
        openList = new Vector(10);
        closedList = new Vector(10);
        path = new Vector();
        nodes = new PathNode[blocked.length][blocked[0].length];
        for(byte row = 0; row < blocked.length; row++)
            for(byte col = 0; col < blocked[0].length; col++)
                nodes[row][col] = new PathNode(this, null, col, row);
        current = new PathNode(this, null, (byte)0, (byte)0);
    }

    /**
     * Marks an inner cell when its tile field is zero or its groundTiles entry has any low four
     * bits set. The outer ring is left untouched, and marks are only ever added.
     */
    final void markBlocked(int map[][])
    {
    	int tile;
        for(int y = 1; y < map.length - 1; y++)
            for(int x = 1; x < map[0].length - 1; x++)
            {
            	// The field is doubled before use: a field of 0 gives 0 and blocks the cell, while
            	// a field of 3 reads groundTiles[5].
            	if((tile=((map[y][x] >> game.mapParams[1]) & game.bitMasks[0]) << 1)<2)
            		blocked[y][x]|=1;
                else if((game.groundTiles[tile - 1] & 0xf)!=0)
                	blocked[y][x]|=1;
            }
    }
    
    final void block(int x, int y)
    {
    	blocked[y][x]|=1;
    }
    
    final void unblock(int x, int y)
    {
     	blocked[y][x]&=~1;
    }

    final void findPath(byte startX, byte startY, byte endX, byte endY, byte directions[][])
    {
        // Emptying path first means a failed search leaves it empty rather than holding the old
        // route.
        path.removeAllElements();
        openList.removeAllElements();
        closedList.removeAllElements();
        goalX = endX;
        goalY = endY;
        this.directions = directions;
        for(byte row = 0; row < blocked.length; row++)
            for(byte col = 0; col < blocked[0].length; col++)
            {
                nodes[row][col].parent = null;
                nodes[row][col].col = col;
                nodes[row][col].row = row;
                nodes[row][col].state = 0;
            }

        // The start is a fresh node outside the grid with a null parent, so the backtrack below
        // stops there and the start cell never enters path.
        current = new PathNode(this, null, startX, startY);
        current.fScore = 0x7fffffff;
        addOpen(current);


        do
        {
            // When start equals goal, only this fresh node is closed, the goal's grid node stays
            // at state 0, and path stays empty.
            if(current.col == goalX && current.row == goalY)
            {
                if(current.state != 2)
                {
                    current.state = 2;
                    closedList.addElement(current);
                }
                break;
            }
            for(int dir = 0; dir < directions.length; dir++)
            {
                byte nx = (byte)(directions[dir][0] + current.col);
                byte ny = (byte)(directions[dir][1] + current.row);
                if(nx < 0 || nx >= blocked[0].length || ny < 0 || ny >= blocked.length || nx == current.col && ny == current.row || (blocked[ny][nx]&1) == 1)
                    continue;
                PathNode waypoint = nodes[ny][nx];
                if(waypoint.state == 2)
                    continue;
                if(waypoint.state == 0)
                {
                    waypoint.state = 1;
                    waypoint.parent = current;
                    updateScore(waypoint);
                    addOpen(waypoint);
                } else
                {
                    // An open neighbour takes current as parent only if its fScore does not rise;
                    // otherwise its old parent and score return. On a change it is re-added so
                    // openList stays sorted.
                    PathNode oldParent = waypoint.parent;
                    waypoint.parent = current;
                    int oldScore = waypoint.fScore;
                    updateScore(waypoint);
                    if(waypoint.fScore > oldScore)
                    {
                        waypoint.parent = oldParent;
                        updateScore(waypoint);
                    } else
                    {
                        openList.removeElement(waypoint);
                        addOpen(waypoint);
                    }
                }
            }
            // An empty frontier here means the goal was never reached.
            openList.removeElement(current);
            if(openList.size() == 0){
                break;
            }
            closedList.addElement(current);
            current.state = 2;
            current = openList.size() == 0 ? null : (PathNode)openList.elementAt(0);
        } while(true);




        // Runs only when the goal's grid node was closed, pushing each cell to the front so path
        // reads start to goal.
        for(PathNode n = nodes[goalY][goalX]; nodes[goalY][goalX].state == 2; n = n.parent)
        {
            if(n.parent == null) {
                break;
            }
            path.insertElementAt(new byte[] {
                                     n.col, n.row
                                 }, 0);
        }

    }

    /**
     * A node scoring at most the head goes first; otherwise it goes before the first node not
     * scoring lower. For example, with scores 3, 5, 7 a new 5 lands at index 1.
     */
    private void addOpen(PathNode node)
    {
        node.state = 1;
        if(openList.size() == 0)
        {
            openList.addElement(node);
            return;
        }
        PathNode first = (PathNode)openList.elementAt(0);
        if(node.fScore <= first.fScore)
        {
            openList.insertElementAt(node, 0);
            return;
        } else
        {
            int at = 1;
            while(at < openList.size() && ((PathNode)openList.elementAt(at)).fScore < node.fScore)
                at++;
            openList.insertElementAt(node, at);
            return;
        }
    }

    /**
     * Every step costs 1 whatever its direction, and the estimate is the Manhattan distance. For
     * column 3, row 4, goal 6, 2 and a parent gScore of 2: estimate 5, gScore 3, fScore 8.
     */
    private void updateScore(PathNode node)
    {
        int f = Math.abs(Math.abs(node.col-goalX)+Math.abs(node.row-goalY));
        node.gScore = node.parent.gScore + 1;
        node.fScore = node.gScore + f;
    }
}
