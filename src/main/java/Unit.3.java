public class Unit {
  Unit nextUnit;
  int team;
  int type;
  int state;
  int prevState;
  int posX;
  int posY;
  int moveX;
  int moveY;
  int drawOffsetX;
  int pixelX;
  int pixelY;
  int terrainCost;
  int[] stats;
  GridNode cursor;
  Unit target;

  static PathGrid pathGrid;
  static Unit[] lists;
  // Tile bits that count as blocked for isFreeTile
  static int blockMask;
  static boolean isLoading;
  static boolean holdMode;

  // Fixed-point position to screen tile coordinates and back
  public static int toTileX(int posX) {
    // Positions are fixed-point with 8 fraction bits; adding 128 (half a unit) before the shift
    // rounds to the nearest tile instead of flooring. Example: posX 0x3C0 (3.75) gives tile 4,
    // then the screen scroll offset is subtracted.
    return (posX + 128 >> 8) - MainGameCanvas.tileOffsetX;
  }

  public static int toTileY(int posY) {
    return (posY + 128 >> 8) - MainGameCanvas.tileOffsetY;
  }

  public static int fromTileX(int tileX) {
    // Inverse of toTileX with no rounding: adds the scroll offset back and shifts left 8, so tile
    // 4 with offset 0 gives 0x400.
    return tileX + MainGameCanvas.tileOffsetX << 8;
  }

  public static int fromTileY(int tileY) {
    return tileY + MainGameCanvas.tileOffsetY << 8;
  }

  public void syncTile() {
    // Copies the rounded screen tile into pixelX/pixelY; a later syncPos snaps posX/posY to whole
    // tiles and drops any fractional part.
    this.pixelX = toTileX(this.posX);
    this.pixelY = toTileY(this.posY);
  }

  public void syncPos() {
    this.posX = fromTileX(this.pixelX);
    this.posY = fromTileY(this.pixelY);
  }

  /**
  * Clear moves.
  */
  void clearMove() {
    this.moveX = 0;
    this.moveY = 0;
    this.drawOffsetX = 0;
  }

  void applyMove() {
    this.posX += this.moveX;
    this.posY += this.moveY;
  }

  public void notifyWaypoints() {
    if(this.cursor == null) {
      return;
    }
    // Walks the whole waypoint chain from the current cursor, not just the head.
    for(GridNode c = this.cursor; c != null; c = c.next) {
      c.refresh();
    }
  }

  public void clearPath() {
    if(this.cursor != null) {
      // The head node's clear() runs before the reference is dropped; the cursor is null
      // afterwards even if it was already null.
      this.cursor.clear();
    }
    this.cursor = null;
  }

  /*
   * Build a chain of GridNode entries from the pathfinding grid.
   * Returns -1 without a path grid, otherwise the path length.
   */
  public int buildPath(int fromX, int fromY, int toX, int toY, int mode) {
    // Without a grid the cursor is left untouched and -1 is returned, so callers must not treat a
    // negative length as a built path.
    if(pathGrid == null) {
      return -1;
    }
    int pathLen = findPath(fromX, fromY, toX, toY, mode);
    // A zero or negative length builds no nodes and leaves any old cursor in place.
    if(pathLen > 0) {
      this.cursor = new GridNode();
      GridNode node = this.cursor;
      // The grid holds the path from the goal end, so walking indices downward puts the start
      // first in the chain; the last node built is index 0.
      for(int i = pathLen - 1; i >= 0; i--) {
        int gridX = pathGrid.getPathX(i);
        int gridY = pathGrid.getPathY(i);
        // Each waypoint aims at the tile's centre column: tileToPixelX gives the tile's left
        // corner and one tile width is added.
        node.column = tileToPixelX(gridX, gridY) + tilePixelWidth();
        node.row = tileToPixelY(gridX, gridY);
        node.encode();
        int nextIdx = i - 1;
        // A next node is appended only while lower indices remain, so the final node's next stays
        // null and ends the walk.
        if(nextIdx >= 0) {
          node.next = new GridNode();
          node = node.next;
        }
      }
    }
    return pathLen;
  }

  public boolean stepTo(int targetX, int targetY, int speed) {
    if(this.cursor == null) {
      // Type 4 units only plan a path in states 9 and 2; other states fall through to advancePath,
      // which returns true at once with no cursor.
      if(this.type == 4) {
        refreshStatus();
        if(this.state == 9 || this.state == 2) {
          buildPath(this.posX, this.posY, targetX, targetY, 0);
        }
      } else if(this.type == 2) {
        // An attacking type 2 unit drops the grid cost limit to 0 before searching; findPath
        // restores the default limit afterwards.
        if(isAttacking()) {
          setPathStep(0);
        }
        buildPath(this.posX, this.posY, targetX, targetY, 0);
      }
    }
    // Reaching the end clears the path and resets the per-type flags, so the next call plans from
    // scratch.
    if(advancePath(speed)) {
      clearPath();
      if(this.type == 4 && isHighlighted()) {
        setHighlighted(false);
      }
      if(this.type == 2) {
        if(isAttacking()) {
          setAttacking(false);
        }
      }
      return true;
    }
    return false;
  }

  public boolean advancePath(int speed) {
    if(this.cursor == null) {
      return true;
    }
    if(this.type == 4) {
      // The mask is chosen before the free-tile test: state 9 blocks on more tile bits than the
      // normal 25, and highlighted or attacking units use -1 so any non-zero tile counts as
      // blocked.
      if(this.state == 9) {
        setBlockMask(89);
      } else if(isPlayerSide() || !isPlayerSide() && isAutoMode()) {
        setBlockMask(25);
      }
      if(isHighlighted()) {
        setBlockMask(-1);
      }
    } else if(this.type == 2) {
      setBlockMask(25);
      if(isAttacking()) {
        setBlockMask(-1);
      }
    }

    // If the waypoint's own tile is free by this mask the walk ends at once and the rest of the
    // path is thrown away.
    if(isFreeAt(this.cursor.column, this.cursor.row)) {
      // The default mask of 17 is restored on both branches so later isFreeTile callers never see
      // a per-unit mask.
      setDefaultBlockMask();
      clearPath();
      return true;
    } else {
      setDefaultBlockMask();
      // Only when the current waypoint is reached exactly does the cursor move to the next node; a
      // null next means the path is done.
      if(moveTowards(this.cursor.column, this.cursor.row, speed)) {
        GridNode node = this.cursor.next;
        this.cursor = null;
        this.cursor = node;
      }
    }
    if(this.cursor != null) {
      return false;
    }
    return true;
  }

  /**
  * Moves the unit towards the specified point.
  *
  * @param targetX Target x coordinate.
  * @param targetY Target y coordinate.
  * @param speed   Speed factor.
  * @return true if the target has been reached.
  */
  public boolean moveTowards(int targetX, int targetY, int speed) {
    // Already at the target: returns true without touching moveX/moveY.
    if(this.posX == targetX && this.posY == targetY) {
      return true;
    }

    int angleIndex = Graphics2.angleOf(targetX - this.posX, targetY - this.posY);
    // The trig tables are scaled by 2^threadPoolSize; adding half of that before the shift rounds
    // the step. The name threadPoolSize is used here only as that shift amount.
    this.moveX = speed * Graphics2.cosOf(angleIndex) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    this.moveY = speed * Graphics2.sinOf(angleIndex) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;

    // The overshoot test uses only the dominant axis. If the remaining distance on it is at most
    // one step, the unit snaps to the target so it never oscillates past it.
    boolean overshotX = Graphics2.abs(this.moveX) > Graphics2.abs(this.moveY) && Graphics2.abs(this.posX - targetX) <= Graphics2.abs(this.moveX);
    boolean overshotY = Graphics2.abs(this.moveX) <= Graphics2.abs(this.moveY) && Graphics2.abs(this.posY - targetY) <= Graphics2.abs(this.moveY);

    if(overshotX || overshotY) {
      this.posX = targetX;
      this.posY = targetY;
      clearMove();
      return true;
    } else {
      applyMove();
      return false;
    }
  }

  public static boolean isOnScreen(int col, int row, int width, int height, int offsetX, int offsetY) {
    // Converts fixed-point map coordinates to whole screen tiles with the same round-half-up shift
    // as moveTowards.
    col = (col + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - MainGameCanvas.tileOffsetX;
    row = (row + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - MainGameCanvas.tileOffsetY;

    // A sprite counts as visible while any part of its width or height overlaps the screen,
    // measured in tiles on each side.
    boolean onScreenX = col - offsetX <= MainGameCanvas.screenTilesW && col + width >= 0;
    boolean onScreenY = row - offsetY <= MainGameCanvas.screenTilesH && row + height >= 0;

    return onScreenX && onScreenY;
  }

  public static boolean isInView(int[] bounds) {
    // Only the view's minimum corner is tested, against bounds ordered [minX, minY, maxX, maxY].
    boolean viewInRangeX = MainGameCanvas.viewMinX <= bounds[2] && MainGameCanvas.viewMinX >= bounds[0];
    boolean viewInRangeY = MainGameCanvas.viewMinY <= bounds[3] && MainGameCanvas.viewMinY >= bounds[1];
    return viewInRangeX && viewInRangeY;
  }

  public void separateFrom(Unit u) {
    for(Unit other = lists[1]; other != null; other = other.nextUnit) {
      if(other.isFlag4096Set()) {
        other.rebuildPart(3);
        u.rebuildPart(3);
        if(other.type == 3) {
          other.setVisible(false);
        }
        // With the && replaced by ||, only a special-state unit equal to u is skipped from
        // rendering.
        if(!other.isSpecialState() || other != u) {
          other.render(false);
        }
      }
    }
  }

  public static void initPathGrid() {
    if(pathGrid == null) {
      // The grid is created once and reused; init is still called each time so it picks up the
      // current map size and tiles.
      pathGrid = new PathGrid();
    }
    int w = mapWidth();
    int h = mapHeight();
    pathGrid.init(w, h, MainGameCanvas.tileData, 10, 14, 5, 8, -18);
  }

  public static void disposePathGrid() {
    if(pathGrid != null) {
      // The grid is shut down before the reference is dropped; setPathStep and resetPathStep will
      // then fail until initPathGrid runs again.
      pathGrid.shutdown(false);
      pathGrid = null;
    }
  }

  public static void setPathStep(int value) {
    pathGrid.setCostLimit(value);
  }

  public static void resetPathStep() {
    // -18 is the same cost limit that initPathGrid passes, so this restores the initial setting.
    pathGrid.setCostLimit(-18);
  }

  public static int findPath(int startX, int startY, int endX, int endY, int searchMode) {
    int startTileX = toIsoTileX(startX, startY);
    int startTileY = toIsoTileY(startX, startY);
    int endTileX = toIsoTileX(endX, endY);
    int endTileY = toIsoTileY(endX, endY);

    // Nonzero modes search only a 16x16 tile window. The window reaches 12 tiles behind the start
    // when the target lies left (startX >= endX) and 4 tiles otherwise, is clamped to the map, and
    // is shrunk at the far edge.
    if(searchMode != 0) {
      int searchDir;
      int searchStartX;
      if(startX >= endX) {
        searchDir = 2;
        searchStartX = startTileX - 12;
        if(searchStartX < 0) {
          searchStartX = 0;
        }
      } else {
        searchStartX = startTileX - 4;
        if(searchStartX < 0) {
          searchStartX = 0;
        }
        searchDir = 3;
      }

      int searchWidth = 16;
      // Example: with a map width of 20 and a window start of 10, the width becomes 10.
      if(searchStartX + searchWidth > mapWidth()) {
        searchWidth = mapWidth() - searchStartX;
      }

      int searchStartY = startTileY - 8;
      if(searchStartY < 0) {
        searchStartY = 0;
      }

      int searchHeight = 16;
      if(searchStartY + searchHeight > mapHeight()) {
        searchHeight = mapHeight() - searchStartY;
      }

      return findBoundedPath(startTileX, startTileY, searchDir,
          endTileX, endTileY, searchStartX, searchStartY, searchWidth,
          searchHeight);
    }
    return findDirectPath(startTileX, startTileY, endTileX, endTileY);
  }

  public static int findDirectPath(int startX, int startY, int endX, int endY) {
    int pathLen;
    pathGrid.addNode(startX, startY, 3, endX, endY);
    // The limit is reset right after each search, so a setPathStep call affects only the next
    // search.
    resetPathStep();
    // pathLength counts the start tile, so the result is the number of steps; 0 means already
    // there and -1 means no nodes.
    pathLen = pathGrid.pathLength() - 1;
    return pathLen;
  }

  public static int findBoundedPath(int startX, int startY, int direction,
      int endX, int endY, int regionX, int regionY, int regionW,
      int regionH) {
    int pathLen;
    pathGrid.searchPath(startX, startY, direction, endX, endY, regionX,
        regionY, regionW, regionH, false);
    resetPathStep();
    pathLen = pathGrid.pathLength() - 1;
    return pathLen;
  }

  public static void clearPathState() {

  }

  public static void resizeMap() {
    if(MainGameCanvas.mapUnit == null) {
      return;
    }

    // The tile buffer is sized to width*height, and every tile is set to 1, the buildable bit
    // checked by isAreaBuildable.
    MainGameCanvas.tileData = MainGameCanvas.ensureByteBuffer(MainGameCanvas.tileData, mapWidth() * mapHeight());

    MainGameCanvas.fillBytes(MainGameCanvas.tileData, (byte) 1);

    setDefaultBlockMask();
  }

  public boolean hasClearLine(int startX, int startY, int endX, int endY,
      int steps) {
    int totalDx = endX - startX;
    int totalDy = endY - startY;
    // The step count comes from the distance divided by steps, plus 1 so it is never zero; the
    // per-step deltas below then truncate toward zero.
    int dist = Graphics2.distance(Graphics2.abs(totalDx) / steps, Graphics2.abs(totalDy) / steps) + 1;

    int stepDx = totalDx / dist;
    int stepDy = totalDy / dist;

    for(int i = 0; i < dist; ++i) {
      int nextX = startX + stepDx;
      int nextY = startY + stepDy;

      // The walk stops at the first free tile. It reports clear when no valid unit is there or the
      // unit is on this.target's team, so this.target must be non-null when a valid unit is found.
      if(isFreeAt(nextX, nextY)) {
        int tileX = toIsoTileX(nextX, nextY);
        int tileY = toIsoTileY(nextX, nextY);
        Unit foundUnit = unitAt(tileX, tileY);
        if(!isValidTarget(foundUnit) || foundUnit.team == this.target.team) {
          return true;
        } else {
          return false;
        }
      }

      startX = nextX;
      startY = nextY;
    }

    return true;
  }

  public static void setTile(int col, int row, int value) {
    // No bounds check is made here, unlike getTile; col and row must lie inside the map.
    MainGameCanvas.tileData[row * mapWidth() + col] = (byte) value;
  }

  public static void fillTiles(int col, int row, int width, int height,
      int value) {
    for(int i = row; i < row + height; i++) {
      for(int j = col; j < col + width; j++) {
        setTile(j, i, value);
      }
    }
  }

  public static int getTile(int col, int row) {
    // Out-of-map coordinates read as 0, which isFreeTile treats as free under any mask.
    if(col < 0 || col >= mapWidth() || row < 0 || row >= mapHeight()) {
      return 0;
    }
    int idx = row * mapWidth() + col;
    if(idx >= 0 && idx < MainGameCanvas.tileData.length) {
      return MainGameCanvas.tileData[idx];
    }
    return 0;
  }

  public static int getTileAt(int objectX, int objectY) {
    int col = toIsoTileX(objectX, objectY);
    int row = toIsoTileY(objectX, objectY);
    return getTile(col, row);
  }

  public static boolean isInMapAt(int objectX, int objectY) {
    int col = toIsoTileX(objectX, objectY);
    int row = toIsoTileY(objectX, objectY);
    return inMap(col, row);
  }

  public static boolean isInMapIndex(int index) {
    // Index is row-major: index = row*mapWidth + col.
    int col = index % mapWidth();
    int row = index / mapWidth();
    return inMap(col, row);
  }

  public static boolean inMap(int col, int row) {
    return !(col < 0 || col >= mapWidth() || row < 0 || row >= mapHeight());
  }

  public static void setBlockMask(int mask) {
    blockMask = mask;
  }

  public static void setDefaultBlockMask() {
    blockMask = 17;
  }

  public static boolean isFreeAt(int objectX, int objectY) {
    int col = toIsoTileX(objectX, objectY);
    int row = toIsoTileY(objectX, objectY);
    return isFreeTile(col, row);
  }

  public static boolean isFreeIndex(int index) {
    int col = index % mapWidth();
    int row = index / mapWidth();
    return isFreeTile(col, row);
  }

  public static boolean isFreeTile(int col, int row) {
    // A tile is free when none of its bits overlap the active mask; the mask changes temporarily
    // during advancePath.
    return (getTile(col, row) & blockMask) == 0;
  }

  public static boolean isAreaBuildable(int col, int row, int width, int height) {
    for(int i = row; i < row + height; i++) {
      for(int j = col; j < col + width; j++) {
        // Every tile in the area needs bit 1. In hold mode, grid bit 0x20 also vetoes the area.
        if((getTile(j, i) & 1) == 0) {
          return false;
        }
        if(holdMode && (getGrid(j, i) & 0x20) != 0) {
          return false;
        }
      }
    }
    return true;
  }

  public static int tileWidth() {
    int width = 13;
    if(MainGameCanvas.scaledMode) {
      width = ScreenFlow.scalePercent(13);
    }
    return width;
  }

  public static int tileHeight() {
    int height = 9;
    if(MainGameCanvas.scaledMode) {
      height = ScreenFlow.scalePercent(9);
    }
    return height;
  }

  public static int tilePixelWidth() {
    if(MainGameCanvas.scaledMode) {
      // In scaled mode the scaled tile size is shifted into fixed point; the constants 3328 and
      // 2304 equal 13<<8 and 9<<8, the unscaled values.
      return tileWidth() << Settings.threadPoolSize;
    }
    return 3328;
  }

  public static int tilePixelHeight() {
    if(MainGameCanvas.scaledMode) {
      return tileHeight() << Settings.threadPoolSize;
    }
    return 2304;
  }

  public static int mapWidth() {
    return MainGameCanvas.mapUnit.stats[0];
  }

  public static int mapHeight() {
    return MainGameCanvas.mapUnit.stats[1];
  }

  // Fixed-point position to isometric tile column
  public static int toIsoTileX(int objectX, int objectY) {
    // Coordinates are relative to the map unit's origin, rounded to whole pixels.
    int dx = objectX - MainGameCanvas.mapUnit.posX;
    int dy = objectY - MainGameCanvas.mapUnit.posY;

    dx = dx + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    dy = dy + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;

    // Works in quarter-tile units: the x and y terms are summed, rounded up to even, and shifted
    // by 3. The y term's sign is flipped here and not in toIsoTileY, which gives the two diagonal
    // axes.
    int tileWidth4 = (dx << 2) / tileWidth();
    int tileHeight4 = (dy << 2) / -tileHeight();

    int mappedIdx = tileWidth4 + tileHeight4;
    if(mappedIdx % 2 != 0) {
      mappedIdx += 1;
    }
    return mappedIdx >> 3;
  }

  // Fixed-point position to isometric tile row
  public static int toIsoTileY(int objectX, int objectY) {
    int dx = objectX - MainGameCanvas.mapUnit.posX;
    int dy = objectY - MainGameCanvas.mapUnit.posY;

    dx = dx + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    dy = dy + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;

    int tileWidth4 = (dx << 2) / tileWidth();
    int tileHeight4 = (dy << 2) / tileHeight();

    int mappedIdx = tileWidth4 + tileHeight4;
    if(mappedIdx % 2 != 0) {
      mappedIdx += 1;
    }
    return mappedIdx >> 3;
  }

  public static int tileToPixelX(int tileX, int tileY) {
    // Inverse of the iso mapping: column and row both add to x, while row minus column sets y; the
    // result is shifted back into fixed point and offset by the map origin.
    return (tileX * tileWidth() + tileY * tileWidth() << Settings.threadPoolSize) + MainGameCanvas.mapUnit.posX;
  }

  public static int tileToPixelY(int tileX, int tileY) {
    return (-tileX * tileHeight() + tileY * tileHeight() << Settings.threadPoolSize) + MainGameCanvas.mapUnit.posY;
  }

  public static int indexToPixelX(int index) {
    return tileToPixelX(index % mapWidth(), index / mapWidth());
  }

  public static int indexToPixelY(int index) {
    return tileToPixelY(index % mapWidth(), index / mapWidth());
  }

  public void paintFootprint() {
    if(MainGameCanvas.mapUnit == null) {
      return;
    }
    int tileX = toIsoTileX(this.posX, this.posY);
    int tileY = toIsoTileY(this.posX, this.posY);
    // The footprint value is 1 shifted by stats[0], cast to a byte, so stats[0] above 7 writes 0.
    int grid = 1 << this.stats[0];
    fillTiles(tileX, tileY, this.stats[1], this.stats[2], (byte) grid);
  }

  public static Unit createUnit(int x, int y, int team) {
    int[] data = new int[6];
    data[0] = 2;
    data[1] = nextIndex();
    // Positions are passed to parse in whole pixels, using round-half-up.
    data[2] = x + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    data[3] = y + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    data[4] = 0;
    data[5] = team;
    return parse(data[0], data);
  }

  public static void processIdleUnits() {
    if(!GameLoop.isGameplayActive()) {
      return;
    }
    GameHud.setRank(MainGameCanvas.pendingRank);
    for(Unit u = lists[1]; u != null; u = u.nextUnit) {
      if(u.type == 3 && !u.isGuardedType() && !u.isAlarmKind() && !u.isLocked()) {
        if(u.isActive2() && !u.isDefeated()) {
          Unit unit = u;
          spawnHelper(unit);
        }
      }
    }
  }

  public static void spawnHelper(Unit caller) {
    if(caller.isGuardedType() || caller.isAlarmKind() || caller.isTrapKind()) {
      return;
    }
    GameHud.addRank(-1);
    Unit scout = findUnitOfType(5);
    if(!isValidTarget(scout)) {
      return;
    }
    if(MainGameCanvas.sideUnits == null) {
      MainGameCanvas.sideUnits = new Unit[5];
    }
    // Helper slots are filled lazily. Only the first slot that is neither state 5 nor state 4, or
    // whose target is inactive, is reassigned, one helper per call. getScore must not exceed the 5
    // slots.
    for(int i = 0; i < GameHud.getScore(); ++i) {
      if(MainGameCanvas.sideUnits[i] == null) {
        MainGameCanvas.sideUnits[i] = createUnit(scout.posX, scout.posY, 1);
      }
      if(MainGameCanvas.sideUnits[i].state != 5 && MainGameCanvas.sideUnits[i].state != 4) {
        MainGameCanvas.sideUnits[i].setTarget(caller);
        if(MainGameCanvas.sideUnits[i].state == 3) {
          MainGameCanvas.sideUnits[i].posX = scout.posX;
          MainGameCanvas.sideUnits[i].posY = scout.posY;
        }
        MainGameCanvas.sideUnits[i].setState(4);
        break;
      }
      if(MainGameCanvas.sideUnits[i].target != null && !MainGameCanvas.sideUnits[i].target.isActive2()) {
        MainGameCanvas.sideUnits[i].setTarget(caller);
        MainGameCanvas.sideUnits[i].setState(4);
        break;
      }
    }
    return;
  }

  public int getFrame() {
    return this.stats[0];
  }

  public void setFrame(int index) {
    this.stats[0] = index;
  }

  public int getMoveSpeed() {
    // 256 is one pixel per tick in fixed point; fast units go twice as fast. The value is then
    // scaled for screen size and tick rate.
    int result = 256;
    if(isFast()) {
      result <<= 1;
    }
    if(MainGameCanvas.scaledMode) {
      result = ScreenFlow.scalePercent(result);
    }
    return GameLoop.scaleByTickRate(result);
  }

  public void faceToward(int targetX, int targetY) {
    int direction = directionOf(targetX - this.posX, targetY - this.posY);
    if(getFrame() != direction) {
      setFrame(direction);
      // The state is reapplied with suppressEvent false, so only the animation restarts for the
      // new facing and the state's side effects do not run again.
      changeState(this.state, false);
    }
  }

  public boolean isStatic() {
    return stats[5] == 0;
  }

  public boolean isFast() {
    return stats[5] == 1;
  }

  public void setTileFlag(int objectX, int objectY, int flag) {
    int col = toIsoTileX(objectX, objectY);
    int row = toIsoTileY(objectX, objectY);
    fillTiles(col, row, 1, 1, flag);
  }

  public void markOccupied() {
    setTileFlag(this.posX, this.posY, 16);
  }

  public void recordTileIndex() {
    int tileX = toIsoTileX(this.posX, this.posY);
    int tileY = toIsoTileY(this.posX, this.posY);
    stats[4] = tileY * mapWidth() + tileX;
  }

  public int currentTileIndex() {
    int tileX = toIsoTileX(this.posX, this.posY);
    int tileY = toIsoTileY(this.posX, this.posY);
    return tileY * mapWidth() + tileX;
  }

  public void updateTileTracking() {
    // On leaving a tile, the old tile's occupied value 16 goes back to 1 and an empty new tile
    // becomes 16. Tiles holding other values are left alone.
    if(currentTileIndex() != this.stats[4]) {
      int tileX = stats[4] % mapWidth();
      int tileY = stats[4] / mapWidth();
      int px = tileToPixelX(tileX, tileY);
      int py = tileToPixelY(tileX, tileY);
      if(getTileAt(px, py) == 16) {
        setTileFlag(px, py, 1);
      }
      if(getTileAt(this.posX, this.posY) == 1) {
        markOccupied();
      }
      recordTileIndex();
    }
    int tileX = toIsoTileX(this.posX, this.posY);
    int tileY = toIsoTileY(this.posX, this.posY);
    // Tile value 4 gives a terrain cost of -20.
    if(getTile(tileX, tileY) == 4) {
      this.terrainCost = -20;
    } else {
      this.terrainCost = 0;
    }
  }

  public void seekNearestResource() {
    if(!isValidTarget(this.target)) {
      return;
    }
    this.target.addNeighborsToQueue();
    int n = SaveManager.getObjectCount();
    int bestCost = Integer.MAX_VALUE;
    int bestIndex = -1;
    for(int i = 0; i < n; ++i) {
      int index = (Integer) MainGameCanvas.tileIndices[i];
      int px = indexToPixelX(index);
      int py = indexToPixelY(index);
      // The cost limit must be set before every search, because findPath resets it after each one.
      setPathStep(-26);
      int cost = findPath(this.posX, this.posY, px, py, 0);
      // The shortest positive path wins. Zero-length paths, where the unit already stands on the
      // tile, are ignored.
      if(cost > 0 && cost < bestCost) {
        bestCost = cost;
        bestIndex = index;
      }
    }
    if(bestIndex != -1) {
      int px = indexToPixelX(bestIndex);
      int py = indexToPixelY(bestIndex);
      // The best tile's target is offset to its centre column, while the random fallback below
      // uses the tile's corner.
      stats[1] = px + tilePixelWidth();
      stats[2] = py;
    } else {
      if(n > 0) {
        int pickIdx = SaveManager.randomRange(0, n - 1);
        int index = (Integer) MainGameCanvas.tileIndices[pickIdx];
        stats[1] = indexToPixelX(index);
        stats[2] = indexToPixelY(index);
      } else {
        stats[1] = this.target.posX;
        stats[2] = this.target.posY;
      }
      // Attacking is set only when no reachable tile was found.
      setAttacking(true);
    }
  }

  public void chooseWanderTarget() {
    if(isStatic()) {
      stats[7] = SaveManager.randomRange(0, 1);
    }
  }

  public void dispatchWander() {
    if(isStatic()) {
      getMap().release(stats[7]);
    }
  }

  public boolean isAttacking() {
    return stats[3] == 1;
  }

  public void setAttacking(boolean attacking) {
    stats[3] = attacking ? 1 : 0;
  }

  public void enterIdle() {
    if(isFast()) {
      setState(3);
    } else {
      setState(1);
      chooseWanderTarget();
    }
    markOccupied();
    recordTileIndex();
  }

  public void wanderTick() {
    int[] statsArr = this.stats;
    // The countdown is in frame-delta units; once it expires a new 5000 to 10000 delay is drawn.
    statsArr[8] -= Graphics2.frameDelta;

    if(this.stats[8] <= 0) {
      this.stats[8] = SaveManager.randomRange(5000, 10000);

      for(int attempts = 10; attempts > 0; attempts--) {
        int curTileX = SaveManager.randomRange(0, mapWidth() - 1);
        int curTileY = SaveManager.randomRange(0, mapHeight() - 1);

        // A tile that is not free under the current mask is chosen as the destination. After 10
        // failed draws the unit stays idle until the next timer.
        if(!isFreeTile(curTileX, curTileY)) {
          this.stats[1] = tileToPixelX(curTileX, curTileY) + tilePixelWidth();
          this.stats[2] = tileToPixelY(curTileX, curTileY);
          setState(2);
          break;
        }
      }
    }
  }

  public boolean moveAlongPath() {
    boolean arrived = false;
    if(this.cursor != null) {
      // The unit faces the next waypoint before stepping so the animation direction matches the
      // move.
      faceToward(this.cursor.column, this.cursor.row);
    }
    if(stepTo(this.stats[1], this.stats[2], getMoveSpeed())) {
      arrived = true;
    }
    updateTileTracking();
    return arrived;
  }

  public void updateMove() {
    if(moveAlongPath()) {
      setState(1);
    }
  }

  public int getSightRange() {
    int sightRange = 20;
    if(MainGameCanvas.scaledMode) {
      sightRange = ScreenFlow.scalePercent(sightRange);
    }
    return sightRange;
  }

  public void updateChase() {
    if(isValidTarget(this.target) && this.target.isActive2()) {
      if(moveAlongPath()) {
        // On arrival, closeness to the goal decides between state 5 and a new search.
        int dist = MainGameCanvas.calcTileDistance(this.posX, this.posY, this.stats[1], this.stats[2]);
        if(dist < getSightRange()) {
          setState(5);
          if(this.target.isWallKind()) {
            GameScreens.showScreen(15);
          }
        } else {
          seekNearestResource();
        }
      }
      return;
    }
    // A lost or inactive target switches to the type 5 unit and state 6.
    setTarget(findUnitOfType(5));
    setState(6);
  }

  public void updateGather() {
    if(moveAlongPath()) {
      setState(3);
    }
  }

  public void updateFlee() {
    rebuildPart(2);
    if(!isValidTarget(this.target) || !this.target.isActive2()) {
      setTarget(findUnitOfType(5));
      setState(6);
    }
  }

  public void processFrame() {
    if(!MainGameCanvas.busy || MainGameCanvas.forceUpdate) {
      dispatchWander();
      updateSprite();
    }
  }

  public void setState(int newState) {
    changeState(newState, true);
  }

  public void changeState(int newState, boolean suppressEvent) {
    switch(newState) {
    case 1:
      playAnimation(0, -1, getFrame(), 0);
      break;

    case 2:
      playAnimation(5, -1, getFrame(), 0);
      break;

    case 3:
      // suppressEvent is true on the setState path. Only then does state 3 teleport to the type 5
      // unit, which must exist, or target.posX throws.
      if(suppressEvent) {
        setTarget(findUnitOfType(5));
        this.posX = this.target.posX;
        this.posY = this.target.posY;
        clearPath();
      }
      setFlag4(true);
      break;

    case 4:
      if(suppressEvent) {
        clearPath();
        seekNearestResource();
      }
      playAnimation(5, -1, getFrame(), 0);
      setFlag4(false);
      break;

    case 5:
      if(this.target != null) {
        faceToward(this.target.getScreenX(), this.target.getScreenY());
      }
      playAnimation(10, -1, getFrame(), 0);
      break;

    case 6:
      if(suppressEvent) {
        clearPath();
        seekNearestResource();
      }
      playAnimation(5, -1, getFrame(), 0);
      break;

    default:
      break;
    }
    // The state switches only after the entry actions, so during them this.state still holds the
    // old value.
    this.prevState = this.state;
    this.state = newState;
  }

  // ------------------------------------------------------------------
  // AI state machine
  // ------------------------------------------------------------------

  public void updateState() {
    switch(this.state) {
    case 0:
      enterIdle();
      break;

    case 1:
      wanderTick();
      break;

    case 2:
      updateMove();
      break;

    case 4:
      updateChase();
      break;

    case 5:
      updateFlee();
      break;

    case 6:
      updateGather();
      break;

    default:
      break;
    }

    // Only the moving states 2, 4 and 6 update the cell.
    if(this.state == 2 || this.state == 4 || this.state == 6) {
      updateCell();
    }
  }

  public static Unit createBuildingAt(int x, int y, int team) {
    int[] data = new int[7];
    data[0] = 3;
    data[1] = nextIndex();
    data[2] = x + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    data[3] = y + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    data[4] = team;
    data[5] = 0;
    data[6] = 0;
    // isLoading is raised only around parse.
    isLoading = true;
    Unit u = parse(data[0], data);
    isLoading = false;
    u.setGuarded(true);
    return u;
  }

  public static int maxCapacityOf(int tower) {
    int maxCapacity = 0;
    for(Unit u = lists[1]; u != null; u = u.nextUnit) {
      // Returns the highest level among type 3 units whose stats[0] matches, and 0 if there are
      // none.
      if(u.type == 3 && u.stats[0] == tower && maxCapacity < u.getLevel()) {
        maxCapacity = u.getLevel();
      }
    }

    return maxCapacity;
  }

  public static boolean hasEnoughResources() {
    // The capacity is 1-based, so it is reduced by 1 to a 0-based page index for the lookup.
    int page = CardDeck.refreshCapacity() - 1;
    int cardGroup = 2;
    int cardIndex = 5;
    int required = ShopScreen.lookupValue(cardGroup, cardIndex, page);
    if(CardDeck.getCardAt(cardGroup, cardIndex) >= required) {
      GameHud.showMessage(240, 1);
      return true;
    }
    return false;
  }

}
