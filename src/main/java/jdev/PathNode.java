package jdev;

final class PathNode
{

    /**
     * Grid position is stored as bytes, so each coordinate ranges from -128 to 127.
     */
    byte col;
    byte row;
    byte state;
    int fScore;
    int gScore;
    /**
     * Link to the previous node, which the constructor always sets to null.
     */
    PathNode parent;

    public PathNode(PathFinder finder, PathNode parent, byte col, byte row)
    {
        state = 0;
        fScore = 0;
        gScore = 0;
        this.parent = null;
        this. col = col;
        this. row = row;
    }
}
