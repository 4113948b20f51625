/**
 * Path finder over the map's tile grid (Unit.initPathGrid). A tile is passable when none of its
 * bits lie in the blocking mask (setCostLimit): -18 blocks the building footprints 2, 4, 8 and 64
 * and leaves open ground (1) and standing units (16) passable; 0 blocks nothing. Paths step to the
 * eight neighbours, straight steps costing stepCost and diagonal ones diagonalCost.
 */
public class PathGrid {
	int width;
	int height;
	byte[] tiles;
	int stepCost;
	int diagonalCost;
	int costLimit;
	// Per tile: cost from the start, estimated total, the tile it was reached from, and its list
	// state (0 unseen, 1 open, 2 closed)
	int[] costFrom;
	int[] costTotal;
	int[] cameFrom;
	byte[] listState;
	int[] openList;
	int openCount;
	// The last path, goal first: pathTiles[0] is the goal and pathTiles[pathCount - 1] the start
	int[] pathTiles;
	int pathCount;

	/**
	 * Sizes the grid for a map of p_Width by p_Height tiles over p_Tiles (row-major). The map passes
	 * 5 and 8 for p_Weight and p_Directions; the search always weighs its estimate as one and steps
	 * to eight neighbours.
	 */
	public void init(int p_Width, int p_Height, byte[] p_Tiles, int p_StepCost, int p_DiagonalCost, int p_Weight, int p_Directions, int p_CostLimit) {
		this.width = p_Width;
		this.height = p_Height;
		this.tiles = p_Tiles;
		this.stepCost = p_StepCost;
		this.diagonalCost = p_DiagonalCost;
		this.costLimit = p_CostLimit;
		int t_Size = p_Width * p_Height;
		// Buffers are reused when they are big enough for the map and only ever grow. Their
		// contents are not cleared here.
		if (this.costFrom == null || this.costFrom.length < t_Size) {
			this.costFrom = new int[t_Size];
			this.costTotal = new int[t_Size];
			this.cameFrom = new int[t_Size];
			this.listState = new byte[t_Size];
			this.openList = new int[t_Size];
			this.pathTiles = new int[t_Size];
		}
		// No path survives a new init, even when the buffers are reused.
		this.pathCount = 0;
	}

	public void shutdown(boolean p_KeepPath) {
		this.costFrom = null;
		this.costTotal = null;
		this.cameFrom = null;
		this.listState = null;
		this.openList = null;
		this.tiles = null;
		// Kept path tiles stay readable through getPathX and getPathY, which need only width.
		if (!p_KeepPath) {
			this.pathTiles = null;
			this.pathCount = 0;
		}
	}

	public void setCostLimit(int p_Mask) {
		this.costLimit = p_Mask;
	}

	/**
	 * Searches the whole map from tile (p_StartX, p_StartY) to tile (p_EndX, p_EndY).
	 */
	public void addNode(int p_StartX, int p_StartY, int p_Mode, int p_EndX, int p_EndY) {
		searchPath(p_StartX, p_StartY, p_Mode, p_EndX, p_EndY, 0, 0, this.width, this.height, true);
	}

	/**
	 * Searches inside the tile window (p_RegionX, p_RegionY, p_RegionW, p_RegionH). When the goal
	 * cannot be reached and p_ExactOnly is false, the path leads to the reached tile nearest the
	 * goal instead. p_Mode is the side the caller searches towards (2 left, 3 right); the search is
	 * the same for both.
	 */
	public void searchPath(int p_StartX, int p_StartY, int p_Mode, int p_EndX, int p_EndY, int p_RegionX, int p_RegionY, int p_RegionW, int p_RegionH, boolean p_ExactOnly) {
		// This reset comes first so that every early return leaves pathLength at 0.
		this.pathCount = 0;
		if (!inRegion(p_StartX, p_StartY, p_RegionX, p_RegionY, p_RegionW, p_RegionH)) {
			return;
		}
		int t_Size = this.width * this.height;
		// Only the list state is cleared. Cost and parent values are read only for tiles this
		// search has marked open or closed.
		for (int i = 0; i < t_Size; i++) {
			this.listState[i] = 0;
		}
		int t_Start = p_StartY * this.width + p_StartX;
		int t_Goal = p_EndY * this.width + p_EndX;
		this.costFrom[t_Start] = 0;
		this.costTotal[t_Start] = estimate(p_StartX, p_StartY, p_EndX, p_EndY);
		this.cameFrom[t_Start] = -1;
		this.listState[t_Start] = 1;
		this.openList[0] = t_Start;
		this.openCount = 1;
		int t_Nearest = t_Start;
		int t_NearestEstimate = this.costTotal[t_Start];
		int t_Found = -1;
		while (this.openCount > 0) {
			// The open tile with the lowest estimated total is expanded next.
			int t_Best = 0;
			for (int i = 1; i < this.openCount; i++) {
				if (this.costTotal[this.openList[i]] < this.costTotal[this.openList[t_Best]]) {
					t_Best = i;
				}
			}
			int t_Tile = this.openList[t_Best];
			// The last entry is swapped into the removed slot. Order does not matter, because
			// every pick scans the whole list.
			this.openList[t_Best] = this.openList[--this.openCount];
			this.listState[t_Tile] = 2;
			// The goal is tested when it is taken from the list, not when first reached, so a
			// cheaper later route to it still counts.
			if (t_Tile == t_Goal) {
				t_Found = t_Tile;
				break;
			}
			int t_X = t_Tile % this.width;
			int t_Y = t_Tile / this.width;
			// This is the estimated cost left to the goal. The smallest so far marks the fallback
			// tile.
			int t_Left = this.costTotal[t_Tile] - this.costFrom[t_Tile];
			if (t_Left < t_NearestEstimate) {
				t_NearestEstimate = t_Left;
				t_Nearest = t_Tile;
			}
			for (int t_Dy = -1; t_Dy <= 1; t_Dy++) {
				for (int t_Dx = -1; t_Dx <= 1; t_Dx++) {
					int t_Nx = t_X + t_Dx;
					int t_Ny = t_Y + t_Dy;
					if (t_Dx == 0 && t_Dy == 0 || !inRegion(t_Nx, t_Ny, p_RegionX, p_RegionY, p_RegionW, p_RegionH)) {
						continue;
					}
					int t_Next = t_Ny * this.width + t_Nx;
					// The goal tile is entered even when it is blocked, so a unit can walk up to
					// a building it targets.
					if (this.listState[t_Next] == 2 || t_Next != t_Goal && isBlocked(t_Next)) {
						continue;
					}
					// A diagonal step may not cut the corner of a blocked tile.
					if (t_Dx != 0 && t_Dy != 0 && (isBlocked(t_Y * this.width + t_Nx) || isBlocked(t_Ny * this.width + t_X))) {
						continue;
					}
					int t_Cost = this.costFrom[t_Tile] + (t_Dx != 0 && t_Dy != 0 ? this.diagonalCost : this.stepCost);
					// An equal cost keeps the earlier route.
					if (this.listState[t_Next] == 1 && t_Cost >= this.costFrom[t_Next]) {
						continue;
					}
					this.costFrom[t_Next] = t_Cost;
					this.costTotal[t_Next] = t_Cost + estimate(t_Nx, t_Ny, p_EndX, p_EndY);
					this.cameFrom[t_Next] = t_Tile;
					if (this.listState[t_Next] != 1) {
						this.listState[t_Next] = 1;
						this.openList[this.openCount++] = t_Next;
					}
				}
			}
		}
		if (t_Found == -1) {
			if (p_ExactOnly) {
				return;
			}
			t_Found = t_Nearest;
		}
		// The start's parent is -1, which ends the walk. Tiles are stored goal first.
		for (int t_Tile = t_Found; t_Tile != -1; t_Tile = this.cameFrom[t_Tile]) {
			this.pathTiles[this.pathCount++] = t_Tile;
		}
	}

	/**
	 * Tiles in the last path, the start tile included; 0 when none was found.
	 */
	public int pathLength() {
		return this.pathCount;
	}

	public int getPathX(int p_Index) {
		return this.pathTiles[p_Index] % this.width;
	}

	public int getPathY(int p_Index) {
		return this.pathTiles[p_Index] / this.width;
	}

	boolean isBlocked(int p_Tile) {
		return (this.tiles[p_Tile] & this.costLimit) != 0;
	}

	boolean inRegion(int p_X, int p_Y, int p_RegionX, int p_RegionY, int p_RegionW, int p_RegionH) {
		return p_X >= p_RegionX && p_X < p_RegionX + p_RegionW && p_Y >= p_RegionY && p_Y < p_RegionY + p_RegionH
				&& p_X >= 0 && p_X < this.width && p_Y >= 0 && p_Y < this.height;
	}

	// Diagonal distance in step costs: diagonal steps for the shorter axis, straight for the rest
	int estimate(int p_X, int p_Y, int p_EndX, int p_EndY) {
		int t_Dx = p_X > p_EndX ? p_X - p_EndX : p_EndX - p_X;
		int t_Dy = p_Y > p_EndY ? p_Y - p_EndY : p_EndY - p_Y;
		int t_Short = t_Dx < t_Dy ? t_Dx : t_Dy;
		// With costs 10 and 14, three across and one down gives 14 + 2 * 10 = 34.
		return t_Short * this.diagonalCost + (t_Dx + t_Dy - 2 * t_Short) * this.stepCost;
	}
}
