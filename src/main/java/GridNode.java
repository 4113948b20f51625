/**
 * Grid node whose constructor sets col, row, left and top to -1. setBoundsFromPosition packs col
 * and row into cost as Unit's tile y times map width plus tile x, and setBoundsFromTile unpacks
 * cost back into col and row. clear() unlinks the whole parent chain recursively.
 */
public class GridNode {
	public int left;
	public int top;
	public int col;
	public int row;
	public int cost;
	public GridNode parent;

	public GridNode() {
		this.col    = -1;
		this.left    = -1;
		this.row    = -1;
		this.top    = -1;
	}

	public void clear() {
		if (this.parent != null) {
			this.parent.clear();
			this.parent = null;
		}
	}

	public void setBoundsFromPosition() {
		int tileX = Unit.toIsoTileX(this.col, this.row);
		this.cost = Unit.toIsoTileY(this.col, this.row) * Unit.mapWidth() + tileX;
	}

	public void setBoundsFromTile() {
		this.col = Unit.indexToPixelX(this.cost) + Unit.tilePixelWidth();
		this.row = Unit.indexToPixelY(this.cost);
	}

	public void decodeCoordinates() {
		setBoundsFromTile();
	}
}
