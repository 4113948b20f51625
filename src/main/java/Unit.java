import javax.microedition.lcdui.Graphics;

// Single building/unit entity; units of one list are chained through nextUnit.
/**
 * Serves both as a pooled projectile and as a short-lived effect sprite. The meaning of each stats
 * slot depends on which role the unit has: projectiles keep their kind in stats[2] and their arc
 * in stats[9..16], while effect sprites keep a lifetime in stats[2] and a speed and chase flag in
 * stats[9] and stats[10].
 */
  class Unit
  {
    Unit nextUnit;
    Unit prev;
    int ownerIndex = -1;
    int team;
    int type;
    int state;
    int destX;
    int destY;
    int posX;
    int posY;
    int priority;
    int counter;
    int timer;
    int delay;
    int pixelX;
    int pixelY;
    int terrainBonus;
    int layer;
    int flags;
    int variant;
    int level;
    int health;
    int maxHealth;
    long lastUpdate;
    int[] stats;
    int[] bounds = new int[4];
    int[] placedRect;
    int[] previewRect;
    int[] spareRect;
    Sprite2 sprite;
    Sprite2 overlaySprite;
    Sprite2 shadowSprite;
    Unit leader;
    Unit follower;
    static int indexCount;
    static int[] rectBuffer = new int[4];
    static int[] spareBuffer;
    static Unit mainUnit;
    static Sprite2 cursorSprite;
    static Unit selectedUnit;
    static int savedFrame;
    static int savedCell;
    static Unit[] unitPool;
    static int poolSize;
    static int unitCount;
    static int poolIndex;
    static boolean releasePending;
    static int listCount;
    static boolean listsDirty;
    static int lastDirection = -1;
    static int lastColumn = -1;
    static int lastRow = -1;
    static boolean placing;
    static boolean dragging;
    static boolean moved;
    static byte[] saveData;
    static boolean sorted;
    static int sortIndex;
    static boolean initialized;
    static boolean visibleOnly;
    static boolean editMode = false;
    public static Unit[] recentUnits = new Unit[10];
    public static Unit[] mapUnits = new Unit[110];
    public static Unit[] queuedUnits = new Unit[60];
    public static boolean loaded = false;
    public static long loadTime;

    public static Unit parse(int i, int ai[])
    {
      // Kind 6 is inserted with mode 0, every other kind with mode 1.
      if(i == 6)
        return parseUnit(i, 0, ai);
      else
        return parseUnit(i, 1, ai);
    }
  
    public static Unit parseUnit(int type, int mode, int[] ai)
    {
      Unit unit = new Unit();
      unit.initFromArray(type, ai);
      // A type 3 unit whose stats[0] is -1 is discarded before insertion, so it never reaches the
      // sorted list; callers must handle null.
      if(unit != null && unit.type == 3 && unit.stats[0] == -1)
        return null;
      Unit.insertSorted(unit, mode);
      return unit;
    }
    
    public static void loadAll(byte data[]){
      // Counters are zeroed first because loadUnits only adds to them.
      unitCount = 0;
      Game.firstTeamValue = 0;
      Game.secondTeamValue = 0;
      // Outside sandbox mode, kind 6 records are left out of this load.
      loadUnits(data, -1, GameMode.isSandbox() ? -1 : 6);
    }

    public static void loadUnits(byte data[],int unitType1,int unitType2)
    {
      int j,offs,nUnits,nStats;
  
      offs = 0;
      try
      {
        // Records are read back to back until the buffer ends; a truncated last record throws and
        // the outer catch ends the load, keeping every unit already parsed.
        while(offs < data.length)
        {
          nStats = data[offs++]&0xFF;
          int[] stats = new int[nStats];
          for(j = 0; j < nStats; j++)
          {
            stats[j] = Platform.readShort(data,offs);
            offs+=2;
          }
          nUnits = stats[0];
          // unitType1 of -1 accepts any kind, otherwise only that kind; unitType2 of -1 rejects
          // none, otherwise rejects that kind; kind 2 is skipped whenever building is not allowed.
          if((unitType1 == -1 || nUnits == unitType1) && (unitType2 == -1 || nUnits != unitType2) && !(nUnits == 2 && !GameMode.canBuild()))
          {
            Unit unit = null;
            // A record that fails to parse is dropped alone and loading goes on with the next
            // record.
            try
            {
              unit = parse(nUnits, stats);
            }
            catch(Exception exception)
            {
              unit = null;
            }
            if(unit == null) continue; 
            if(unit.type == 0){
              MainGameCanvas.mapUnit = unit;
              onBaseLoaded();
            }
            else if(unit.type == 3 && unit.isMainUnit()){
                    mainUnit = unit;
            }
            // Only plain type 3 units are counted and valued; a main unit adds its value to both
            // team totals.
            if(unit.type == 3 && !unit.isSpecial() && !unit.isAttached() && !unit.isDecoration() && !unit.isLocked() && !unit.isBackground()){
              unitCount++;
              if(unit.isSideA() || unit.isMainUnit()) Game.firstTeamValue += unit.getValue();
              if(unit.isSideB() || unit.isMainUnit()) Game.secondTeamValue += unit.getValue();
              addEffect(unit);
            }
            // Locked type 3 units have their placement cancelled while restoring.
            if(unit.type == 3 && unit.isLocked() && GameMode.isRestoring()){
              unit.cancelPlacement();
            }
          }
        }
        
      }
      catch(Exception exception)
      {
        ;
      }
    }

  
    public void setFrame(int i, int j, int k, int l)
    {
      setSpriteFrame(advanceFrame(i, l, k), j);
    }

    /**
     * Walks the list headed at lists[1]; with an empty list or only negative teams indexCount
     * becomes 1.
     */
    public static void computeMaxIndex()
    {
      Unit unit = lists[1];
      int i = 0;
      for(; unit != null; unit = unit.nextUnit)
        if(unit.team > i)
          i = unit.team;
  
      // One past the highest team, so nextIndex hands out values above every existing team.
      indexCount = i + 1;
    }

    /**
     * Maps an eight-way variant onto a sheet's frames. Mode 0: variants 5 to 7 mirror variants 3
     * to 1, so variant 6 gives frame+2 flipped. Mode 1 uses three frames, with 6 as the flipped
     * copy of 2. Any other mode only sets the flip.
     */
    public int advanceFrame(int frame, int i, int variant)
    {
        if(i == 0)
        {
          if(variant >= 5)
          {
            setSpriteFlag(true);
            frame =  frame + 8 - variant;
          } else
          {
            setSpriteFlag(false);
            frame =  frame + variant;
          }
        } else
        if(i == 1)
        {
          if(variant >= 3 && variant <= 5)
          {
            frame =  frame + 2;
            setSpriteFlag(false);
          } else
          if(variant == 2)
          {
            frame =  frame + 1;
            setSpriteFlag(false);
          } else
          if(variant == 6)
          {
            frame =  frame + 1;
            setSpriteFlag(true);
          } else
          {
            setSpriteFlag(false);
          }
        } else
        {
          if(variant >= 5)
            setSpriteFlag(true);
          else
            setSpriteFlag(false);
        }
        return frame;
    }

    // Bit 1 of the flags mirrors the sprite's flip bit
    void setSpriteFlag(boolean flag)
    {
      int i = sprite.transform;
      if(flag)
      {
        setFlag(1);
        sprite.transform = orBits(i, 1);
      } else
      {
        clearFlag(1);
        sprite.transform = andNotBits(i, 1);
      }
    }

    /**
     * Reapplies bit 1 of flags to a sprite that may have been recreated.
     */
    void syncSpriteFlag()
    {
      if(sprite == null)
        return;
      int i = sprite.transform;
      if((flags & 1) != 0)
        sprite.transform = orBits(i, 1);
      else
        sprite.transform = andNotBits(i, 1);
    }

    int getAttribute(int idx)
    {
      return stats[idx];
    }


    void setAttribute(int idx, int val)
    {
      stats[idx] = val;
    }

    public void setSpriteFrames(int i, int j)
    {
      if(sprite == null)
        return;
      // Setting animation -1 first forces the following call to restart even when the same
      // animation is requested.
      sprite.setAnimation(-1, 1);
      sprite.setAnimation(i, j);
    }
    
    public boolean isSpriteOfType20(Sprite2 sprite){
      return sprite.getSheet() == Game.sheets[20];
    }

  
    public boolean isSpriteNone(Sprite2 sprite){
      return false;
    }

    
    public boolean isSpriteOfType23(Sprite2 sprite){
      return sprite.getSheet() == Game.sheets[23];
    }
  
    public static boolean isSpritePlaced(Sprite2 sprite){
      return sprite.isPlaced();
    }
 
    public boolean isSpritePlaced(){
      return sprite.isPlaced();
    }
  
    public int getSpriteX(){
      if(sprite == null || sprite.getSheet() == null) return -1;
      return sprite.getAnimation();
    }
    
    public int getSpriteY(){
      if(sprite == null || sprite.getSheet() == null) return -1;
      return sprite.getFrame();
    }
      
    public void setSpriteFrame(int i, int j){
      if(sprite == null) return;
      sprite.setAnimation(i, j);
    }
    
    public void updateSprite(){
      sprite.setVariant(variant);
      sprite.setPosition(pixelX, pixelY + terrainBonus);
      sprite.draw();
    }
    
    public void bindSprite(int j, int i, int k){
      if(sprite == null || sprite.getSheet() != Game.sheets[j])
        sprite = new Sprite2(Game.sheets[j], pixelX, pixelY);
      sprite.setAnimation(i, k);
    }

    /**
     * Turns an angle on a 0 to 255 scale into eight 32-step sectors; 240 to 255 and 0 to 16 both
     * give 2. Boundary values fall to the earlier test, so 208 gives 0, not 1. A value outside 0
     * to 255 that passes the first tests yields -1 or 2 depending on its sign.
     */
    public static int directionIndex(int i){
      int j = -1;
      if(i >= 176 && i <= 208)
        j = 0;
      else
      if(i >= 208 && i <= 240)
        j = 1;
      else
      if(i < 240 && (i < 0 || i > 16))
      {
        if(i >= 16 && i <= 48)
          j = 3;
        else
        if(i >= 48 && i <= 80)
          j = 4;
        else
        if(i >= 80 && i <= 112)
          j = 5;
        else
        if(i >= 112 && i <= 144)
          j = 6;
        else
        if(i >= 144 && i <= 176)
          j = 7;
      } else
      {
        j = 2;
      }
    return j;
  }
    
  public static int directionOf(int i, int j){
    return directionIndex(Graphics2.angleOf(i, j));
  }

  public boolean isFlag32Set()
  {
  	if ( type ==  4) return false;
  	
  	return ( flags & 32 ) != 0;
  	}

  public boolean isFlag512Set()
  {
  	return ( flags & 512 ) != 0;
  	}
  
  /**
   * Setting bit 512 raises priority to 10 and clears 1024; clearing it restores priority -1 for
   * background units or 0 otherwise, and sets 1024 again unless immovable.
   */
  public void setFlag512(boolean flag)
  {
  	if(flag){
      setFlag(512);
      setPriority(10);
  		clearFlag(1024);
      }
        else {
      clearFlag(512);
      if(isBackground())
        setPriority(-1);
      else
        setPriority(0);
  		updateFlag1024();
      }
  	}   
  
  public boolean isFlag2048Set()
  {
  	return ( flags & 2048 ) != 0;
  	}

    /**
     * Selecting a unit deselects every unit of another team in the list at lists[1]; units that
     * fail isFlag32Set ignore the call, and type 4 always does.
     */
    public void setSelected(boolean flag)
    {
      if(!isFlag32Set())
        return;
      if(flag)
      {
        setFlag4096(false);
        setFlag(64);
        selectedUnit = this;
        setHighlighted(true);
        Unit unit;
        for(unit = lists[1]; unit != null; unit = unit.nextUnit)
          if(unit.team != team)
            unit.setSelected(false);

      } else
      {
        setFlag8192(true);
        clearFlag(64);
        setHighlighted(false);
        if(selectedUnit == this)
          selectedUnit = null;
        // Clearing 256 and 512 here ends any move in progress when deselected.
        setFlag256(false);
        setFlag512(false);
      }
    }
  
  public boolean isFlag128Set()
  {
  	return ( flags & 128 ) != 0;
  	}
  
  public boolean isFlag256Set()
  {
  	return ( flags & 256 ) != 0;
  	}
  /**
   * Bit 256 can only be set while bit 128 is set.
   */
  public void setFlag256(boolean flag)
  {
  	if(flag && isFlag128Set()){
      setFlag(256);
      }
  		else {
  		    clearFlag(256);
      }
    }

    /**
     * The order matters: the highest team index must be known before the later steps allocate
     * per-index data.
     */
    public static void initAll()
    {
      clearAll();
      computeMaxIndex();
      initSlots();
      initPaths();
      initNeighbors();
      resetGrid();
      initDecorations();
      initEffects();
      resetLists(0);
    }

    public void setPriority(int priority)
    {
      this.priority = priority;
    }

    public void setFlag(int i)
    {
      flags |= i;
    }

    public void clearFlag(int i)
    {
      flags &= ~i;
    }

    public static int orBits(int i, int j)
    {
      return i | j;
    }

    public static int andNotBits(int i, int j)
    {
      return i & ~j;
    }

    /**
     * Returns the current count then increments, so indexes are unique only after computeMaxIndex
     * has run.
     */
    public static int nextIndex()
    {
      int i = indexCount;
      indexCount++;
      return i;
    }

    public boolean hasNoOwner()
    {
      return ownerIndex == -1;
    }

    // While a unit is being moved, its saved position counts
    public int getColumn()
    {
      if(type == 3)
      {
        int x = this.posX;
        int y = this.posY;
        if(isFlag512Set() && !isFixed())
        {
          x = focusX;
          y = focusY;
        }
        return columnOf(x, y);
      }
      return columnOf(this.posX, this.posY);
    }

    public int getRow()
    {
      if(type == 3)
      {
        int x = this.posX;
        int y = this.posY;
        if(isFlag512Set() && !isFixed())
        {
          x = focusX;
          y = focusY;
        }
        return rowOf(x, y);
      }
      return rowOf(this.posX, this.posY);
    }

    public boolean isHidden()
    {
      return (flags & 4) != 0;
    }

    public boolean isDrawable()
    {
      return (flags & 8) == 0;
    }

    public boolean isInteractive()
    {
      return (flags & 0x10) == 0;
    }

    public void setHidden(boolean flag)
    {
      if(flag)
        setFlag(4);
      else
        clearFlag(4);
    }

    public void setVisible(boolean flag)
    {
      setVisible(flag, true);
    }

    /**
     * Hiding always sets bits 8 and 16, so the unit neither draws nor reacts; bit 4 is set only
     * when hide is true. Showing clears all three.
     */
    public void setVisible(boolean flag, boolean hide)
    {
      if(flag)
      {
        clearFlag(4);
        clearFlag(8);
        clearFlag(16);
      } else
      {
        if(hide)
          setFlag(4);
        setFlag(8);
        setFlag(16);
      }
    }

    public boolean isFlag64Set()
    {
      return (flags & 0x40) != 0;
    }

    public void updateFlag1024()
    {
      if(!isImmovable())
        setFlag(1024);
    }

    public boolean isFlag1024Set()
    {
      return (flags & 0x400) != 0;
    }

    /**
     * Bit 8192 needs bit 2048 and is never set on a fixed type 3 unit.
     */
    public void setFlag8192(boolean flag)
    {
      if(flag && isFlag2048Set())
      {
        if(type == 3 && isFixed())
          return;
        setFlag(8192);
      } else
      {
        clearFlag(8192);
      }
    }

    public boolean isFlag8192Set()
    {
      return (flags & 0x2000) != 0;
    }

    public void setFlag4096(boolean flag)
    {
      if(flag && isFlag2048Set())
      {
        setFlag(4096);
        Hud.requestCameraSnap();
      } else
      {
        // 12288 is 4096 plus 8192, so clearing clears both bits.
        clearFlag(12288);
        Hud.requestCameraSnap();
      }
    }

    public boolean isFlag4096Set()
    {
      return (flags & 0x1000) != 0;
    }

    // Outlined bar, green above half of max, red otherwise
    public void drawBar(int x, int y, int width, int height, int value, int max)
    {
      Platform.setColor(0);
      Platform.drawRect(x, y, width, height);
      Platform.setColor(16777215);
      Platform.fillRect(x + 1, y + 1, width - 1, height - 1);
      // Green only when value exceeds half of max; max must not be zero or the fill division
      // fails.
      if(value > max / 2)
        Platform.setColor(65280);
      else
        Platform.setColor(16711680);
      // Fill is proportional to value, for example value 30, max 60, width 41 gives 20; it is kept
      // at least 2 pixels so an empty bar stays visible.
      int fill = value * (width - 1) / max;
      if(fill <= 2)
        fill = 2;
      Platform.fillRect(x + 1, y + 1, fill, height - 1);
    }

    public void drawMarker()
    {
      Sprite sheet = Game.sheets[13];
      int i = 14;
      if(type == 4 && !GameMode.canBuild() && hasMarker())
      {
        Renderer.checkSelection();
        sheet.drawFrame(Platform.graphics, i, pixelX, pixelY, 0);
        Renderer.onTick();
      }
    }

    /**
     * Three hit tests: grid units check each covered cell against the cursor cell, unit of kind 1
     * with bit 1024 checks each sprite part, others use the placed or preview rectangle.
     */
    public boolean isUnderCursor(int i)
    {
      if(stats[0] != 1)
      {
        int widthCells = getWidthCells();
        int heightCells = getHeightCells();
        int cellX = toCellX(Game.cursorX);
        int cellY = toCellY(Game.cursorY);
        int column = columnOf(posX, posY);
        int cursorColumn = columnOf(cellX, cellY);
        int row = rowOf(posX, posY);
        int cursorRow = rowOf(cellX, cellY);
        int cell = row * columns() + column;
        int cursorCell = cursorRow * columns() + cursorColumn;
        for(int r = row; r < row + heightCells; r++)
        {
          for(int col = column; col < column + widthCells; col++)
          {
            if(r * columns() + col == cursorCell)
              return true;
          }
        }
      } else
      if(isFlag1024Set())
      {
        int sequence = sprite.getSequence();
        int parts = getSheet().partCount(sequence);
        int transform = sprite.transform;
        for(int k = 0; k < parts; k++)
        {
          int dx = 0;
          int dy = 0;
          if(Game.scaled)
          {
            dx = Renderer.scalePercent(getSheet().partOffsetX(sequence, k));
            dy = Renderer.scalePercent(getSheet().partOffsetY(sequence, k));
          }
          // Adding half a unit before the shift rounds position to the nearest pixel instead of
          // truncating.
          getSheet().getPartBounds(rectBuffer, sequence, k, (posX + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize) - dx, (posY + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize) - dy, transform, 0, 0);
          clampSize(rectBuffer);
          int[] rect = rectBuffer;
          if(Game.hitTestRect(i, toTileX(rect[0] << Config.threadPoolSize) + 0, toTileY(rect[1] << Config.threadPoolSize), getWidth(rect) + 0, getHeight(rect)))
            return true;
        }
      } else
      {
        int[] rect;
        if(isFixed())
        {
          updateBounds(0);
          rect = placedRect;
        } else
        {
          updateBounds(1);
          rect = previewRect;
        }
        if(Game.hitTestRect(i, toTileX(rect[0]), toTileY(rect[1]), getWidth(rect) + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize, getHeight(rect) + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize))
          return true;
      }
      return false;
    }

    public boolean handlePress()
    {
      if(!GameMode.canBuild())
        return false;
      if(selectedUnit != null && selectedUnit.isFlag512Set())
        return false;
      // A touch on a panel's button is the panel's: it selects nothing under the panel.
      if(Game.touchHandled)
        return false;
      if(!Input.isTouchEnabled())
        return false;
      if(!Input.isHeld())
        return false;
      // Mode 3 needs a fresh press; mode 1 accepts a held touch.
      if(isUnderCursor(3) && Input.isPressed() || isUnderCursor(1) && Input.isHeld())
      {
        setSelected(true);
        if(isFlag64Set())
        {
          isPinned();
          setRefresh(true);
        }
        // Reports whether the press left the unit selected; selecting can fail when isFlag32Set is
        // false.
        return isFlag64Set();
      }
      return false;
    }

    static void handleRelease()
    {
      if(releasePending)
      {
        if(selectedUnit != null && !selectedUnit.isPinned())
        {
          if(selectedUnit.isLocked())
          {
            Hud.showScreen(28);
          } else
          {
            int kind = -1;
            if(selectedUnit.isKindA())
              kind = 0;
            else
            if(selectedUnit.isKindB())
              kind = 1;
            if(kind > -1 && GameLogic.countOfKind(kind) >= Game.kindLimits[kind])
              Hud.showScreen(22);
            else
            if(Game.placementLocked)
              Hud.showScreen(12);
            else
            if(!selectedUnit.isKindA() && !selectedUnit.isKindB() || selectedUnit.isFixed())
              Hud.showScreen(12);
            else
            if(selectedUnit.isUpgradable() && selectedUnit.stats[16] > 0)
            {
              if(selectedUnit.isKindA())
                Hud.showScreen(17);
              else
              if(selectedUnit.isKindB())
                Hud.showScreen(19);
              else
                Hud.showScreen(12);
            } else
            {
              Hud.showScreen(12);
            }
          }
          // The check runs after any message, so a release off the buildings clears the selection.
          if(!isOccupied(toCellX(Game.pointerX), toCellY(Game.pointerY)))
            selectedUnit = null;
          else
            Menu.saveSlotAction(true);
        }
        // Cleared in every case, so one tap gives at most one release action.
        releasePending = false;
      }
    }

    public boolean handleTap()
    {
      // A dialog or a panel's button keeps the release; a tap on another building under an open
      // panel shows that building's own panel.
      if(Menu.isTransitionPending() || Game.touchHandled)
        return false;
      if(!GameMode.canBuild())
        return false;
      if(selectedUnit != null && selectedUnit.isFlag512Set())
        return false;
      if(!Input.isSelectPressed() && Game.pressedAction != 5)
        return false;
      if(isUnderCursor(3) && isFlag64Set())
        releasePending = true;
      return false;
    }

    public void startMove()
    {
      if(type == 3 && isLocked())
        return;
      setFlag512(true);
      saveSelectedPosition();
      if(isAttached())
        setAttached(false);
      updateDepth();
      Menu.setPurchaseActive(true);
      positionMenu();
      setModified(true);
      Hud.requestCameraSnap();
    }

    public void autoStartMove()
    {
      if(!Renderer.isFading())
        return;
      if(isFlag64Set() && !isFlag512Set() && Game.autoPlace && !isFixed())
        startMove();
    }

    public void finishMove(boolean confirm)
    {
      boolean showMenu = false;
      if(confirm)
      {
        // An invalid spot keeps the move open and returns before any flag is cleared.
        if(!canPlace(posX, posY))
        {
          Hud.showScreen(22);
          GameLogic.showMessage(119, 0);
          return;
        }
        Hud.showScreen(25);
        if(isAttached())
          detach();
        else
        if(!isBeingPlaced())
          moveFrom(focusX, focusY, 1);
        if(Game.slotUnits != null)
        {
          for(int i = 0; i < GameLogic.getScore() && Game.slotUnits[i] != null; i++)
          {
            if(Game.slotUnits[i].state == 6)
              Game.slotUnits[i].changeState2(6, true);
          }
        }
        drawSelectionMarker();
        if(isSpecial())
          onSpecialPlaced();
        if(isBeingPlaced())
        {
          setBeingPlaced(false);
          if(isSpecial())
          {
            // Even directions only; an odd roll is bumped up, so 5 becomes 6.
            if(lastDirection == -1)
            {
              // First placement: pick an even direction at random
              int direction = Rng.randomRange(0, 6);
              if(direction % 2 == 0)
                lastDirection = direction;
              else
                lastDirection = direction + 1;
              lastColumn = columnOf(posX, posY);
              lastRow = rowOf(posX, posY);
            } else
            {
              int column = columnOf(posX, posY);
              int row = rowOf(posX, posY);
              // Direction follows the step since the last placement; a row change wins over a
              // column change.
              if(column > lastColumn)
                lastDirection = 2;
              else
              if(column < lastColumn)
                lastDirection = 6;
              if(row > lastRow)
                lastDirection = 4;
              else
              if(row < lastRow)
                lastDirection = 0;
              lastColumn = column;
              lastRow = row;
            }
            showMenu = true;
            // The menu is shown only if a neighbour exists.
            if(findNeighbor() == null)
              showMenu = false;
          }
          setStage(1);
          Menu.saveSlotAction(true);
        }
        setFlag512(false);
        GameMode.onChanged();
        Menu.setPurchaseActive(showMenu);
      } else
      {
        Menu.setPurchaseActive(false);
        // Cancelling a fresh placement removes the unit instead of restoring a saved position.
        if(isBeingPlaced())
        {
          selectedUnit = null;
          cancelPlacement();
          Menu.saveSlotAction(false);
          placing = false;
          Hud.requestCameraSnap();
          Renderer.setFading(true);
          Renderer.setFade(255, -255);
          return;
        }
        restoreSelectedPosition();
      }
      setFlag512(false);
      setRefresh(true);
      setFlag256(false);
      setModified(true);
      placing = false;
      Hud.requestCameraSnap();
      Renderer.setFading(true);
      Renderer.setFade(255, -255);
      updateDepth();
    }

    public static void saveSelectedPosition()
    {
      if(selectedUnit == null)
        return;
      focusX = selectedUnit.posX;
      focusY = selectedUnit.posY;
      int column = columnOf(focusX, focusY);
      savedCell = rowOf(focusX, focusY) * columns() + column;
      savedFrame = selectedUnit.getSpriteX();
    }

    public static void restoreSelectedPosition()
    {
      if(selectedUnit == null)
        return;
      selectedUnit.posX = focusX;
      selectedUnit.posY = focusY;
      // The cell overrides the raw coordinates just set, snapping the unit back to its grid
      // origin.
      selectedUnit.posX = cellToX(savedCell);
      selectedUnit.posY = cellToY(savedCell);
      selectedUnit.setSpriteFrame(savedFrame, -1);
    }

    public static void createCursorSprite()
    {
      int i = 13;
      if(cursorSprite == null)
        cursorSprite = new Sprite2(Game.sheets[i], 0, 0);
    }

    public static void releaseCursorSprite()
    {
      cursorSprite = null;
    }

    public static int cursorFrame()
    {
      // Frames come in pairs by height, and the odd frame of each pair is used while moving; wide
      // and tall units use fixed pairs 8 and 10.
      int i = 0 + (selectedUnit.getHeightCells() - 1) * 2;
      if(selectedUnit.isWide())
        i = 8;
      else
      if(selectedUnit.isTall())
        i = 10;
      if(selectedUnit.isFlag512Set())
        i++;
      return i;
    }

    public static void setCursorFrame(int i)
    {
      if(cursorSprite != null)
      {
        if(isCursorAnimated())
          cursorSprite.setAnimation(i, 1);
        else
        if(selectedUnit.isFlag512Set())
          cursorSprite.setAnimation(i, -1);
      }
    }

    public static void drawCursor(Unit unit)
    {
      if(selectedUnit == unit && cursorSprite != null)
      {
        selectedUnit.updatePixelPosition();
        drawSprite(cursorSprite, selectedUnit.pixelX, selectedUnit.pixelY, 0);
        int animation = cursorSprite.getAnimation();
        int frame = cursorSprite.getFrame();
        computeBounds(cursorSprite.getSheet(), rectBuffer, animation, frame, selectedUnit.posX, selectedUnit.posY, 0);
      }
    }

    public static void updateCursor()
    {
      if(selectedUnit != null && selectedUnit.type == 3)
      {
        createCursorSprite();
        setCursorFrame(cursorFrame());
        if(!selectedUnit.isFlag256Set() && !selectedUnit.isFlag512Set())
          cursorSprite.setVariant(0);
        else
        if(selectedUnit.canPlace(selectedUnit.posX, selectedUnit.posY))
          cursorSprite.setVariant(0);
        else
          cursorSprite.setVariant(1);
      } else
      {
        releaseCursorSprite();
      }
      if(cursorSprite != null)
        cursorSprite.updateAnimTick(Graphics2.frameTime);
    }

    public static boolean dragSelected()
    {
      // A touch on a panel's button (the move menu's) is the panel's: the unit stays where it is.
      if(Game.touchHandled)
        return false;
      if(selectedUnit != null)
      {
        if(selectedUnit.isFlag512Set())
        {
          int x = Game.pointerX;
          int y = Game.pointerY;
          int cellX = toCellX(x);
          int cellY = toCellY(y);
          // An invalid cell leaves the unit where it was, so dragging never moves it onto a
          // blocked spot.
          if(selectedUnit.canOccupy(cellX, cellY))
          {
            selectedUnit.posX = cellX;
            selectedUnit.posY = cellY;
            selectedUnit.snapToGrid();
            selectedUnit.updateDepth();
          }
        }
        if(selectedUnit == null)
          Menu.saveSlotAction(false);
      }
      return false;
    }

    // Places the menu beside the selected unit, lower near the top edge
    public static void positionMenu()
    {
      if(selectedUnit != null && Menu.isPurchaseActive())
      {
        selectedUnit.updateScreenPosition();
        int cw = cellWidth();
        int ch = cellHeight();
        int dx = selectedUnit.getWidthCells() * cw;
        int dy = -ch * 5;
        int px = selectedUnit.pixelX;
        int py = selectedUnit.pixelY;
        int menuX = px + dx;
        int menuY = py + dy;
        int column = columnOf(selectedUnit.posX, selectedUnit.posY);
        int row = rowOf(selectedUnit.posX, selectedUnit.posY);
        // Columns 35 to 37 near the top rows push the menu down two to four cells.
        if(column == 35 && row <= 0)
          menuY += ch * 2;
        else
        if(column == 36 && row <= 1)
          menuY += ch * 3;
        else
        if(column == 37 && row <= 2)
          menuY += ch * 4;
        Menu.setTouchPoint(menuX, menuY);
      }
    }

    public void onTick()
    {
    }

    public static void drawSprite(Sprite2 sprite, int x, int y, int transform)
    {
      drawSprite(sprite, x, y, transform, true);
    }

    /**
     * Clipping is pushed and popped around the draw even when the sprite is null.
     */
    public static void drawSprite(Sprite2 sprite, int x, int y, int transform, boolean clip)
    {
      if(clip)
        Renderer.checkSelection();
      if(sprite != null)
      {
        sprite.transform = transform;
        sprite.setPosition(x, y);
        sprite.draw();
      }
      if(clip)
        Renderer.onTick();
    }

	static int focusX;
	static int focusY;

	static Unit[] lists;
	static boolean isLoading;
	static boolean flashing;
	static boolean active;

	// Members
	int cellIndex;
	// Sprite used for this unit and the location it is created at
	// Index of the list this actor is linked into, -1 if unlinked
	int index = -1;

	// Link to the next unit in this list
	// Link to the previous unit in this list
	// Cached z-order sort key
	int animFrame;
	// Rectangle which covers the sprite on screen
	// 0 = left X pos
	// 1 = top Y pos
	// 2 = right X pos
	// 3 = bottom Y pos
	int[] areaA;
	// see areaA
	int[] areaB;
	// see areaA
	int[] areaC;
	// Specific stats for each unit type
	// Extra sprites, e.g. for effects
	Sprite2 activeEffect;
	Sprite2 auxSprite;
	int cellOffsetX;
	int cellOffsetY;
	int moveX;
	int moveY;

	static int frameTime;
	static int[] spriteBuffer;
	static int[] scratchBuffer;
	long lastActionTime;

	public boolean matchesType22(Sprite2 sprite) {
		return sprite.getMap() == MainGameCanvas.effectSprites[22];
	}

	public boolean isIdleState(Sprite2 frame) {
		return frame.getMap() == MainGameCanvas.objectSprites[35]
				&& frame.getSpriteX() == 0;
	}

	public boolean canInteract(Sprite2 frame) {
		return false;
	}

	public boolean isOpenState(Sprite2 frame) {
		return frame.getMap() == MainGameCanvas.objectSprites[27];
	}

	// ---------------------------------------------------------------------------

	public Sprite2 getFrame(Sprite sprite, Sprite2 frame, int mode, int index) {
		if (frame == null || frame.getMap() != sprite)
			frame = new Sprite2(sprite, pixelX, pixelY);
		if (isSpritePlaced(frame) || frame.getSpriteX() != mode)
			frame.setAnimation(mode, index);
		return frame;
	}

	public Sprite2 selectFrame(int flag, Sprite2 frame) {
		switch (flag) {
			case 0:
			case 1:
			case 2:
			case 3:
				frame = getFrame(MainGameCanvas.effectSprites[20], frame, 1, -1);
				break;
			case 5:
				frame = getFrame(MainGameCanvas.effectSprites[24], frame, 0, 1);
				frame.setPosition(isTileInView(posX), isTileRowInView(posY));
				break;
			case 6:
				frame = getFrame(MainGameCanvas.effectSprites[25], frame, 0, 1);
				break;
		}
		return frame;
	}

	public void clearFrames() {
		activeEffect = null;
		auxSprite = null;
	}

	public void updateFrames() {
		if (activeEffect != null) {
			activeEffect.animate(frameTime);
			if (isSpriteNone(activeEffect)) {
				if (isSpritePlaced(activeEffect)) {
				}
			} else if (isSpriteOfType23(activeEffect)
					|| matchesType22(activeEffect)) {
				final int endFrame;
				final int startFrame;
				final int n;
				if (isSpriteOfType23(activeEffect)) {
					endFrame = 3;
					startFrame = 2;
					n = 0;
				} else {
					endFrame = 3;
					startFrame = 2;
					n = 0;
				}
				if (activeEffect.getSpriteX() == endFrame
						&& activeEffect.isAnimationFinished()) {
					activeEffect.setAnimation(n, -1);
				} else if (activeEffect.getSpriteX() == startFrame
						&& activeEffect.isAnimationFinished()) {
					clearFrames();
					tickProduction(true);
				}
			}
		}
		if (auxSprite != null) {
			auxSprite.animate(frameTime);
			if (isSpriteNone(auxSprite)) {
				if (isSpritePlaced(auxSprite)) {
				}
			} else if (auxSprite.isAnimationFinished()) {
				auxSprite = null;
			}
		}
	}

	public Sprite getMap() {
		Sprite sprite = null;
		if (this.sprite != null) {
			sprite = this.sprite.getMap();
		}
		return sprite;
	}

	public void updateBounds(int index, int[] bounds) {
		final int x = getSpriteX();
		final int y = getSpriteY();
		int n = getMap().getFrameId(x, y);
		if (index >= getMap().getTagCount(n)) {
			return;
		}
		getMap().getTaggedBounds(x, y, index, bounds, sprite.transform, true);
		// Shift the tagged bounds to the place where the scaled sprite is
		// actually drawn on screen
		if (MainGameCanvas.isScaled) {
			int iw = 0;
			int ih = 0;
			iw = ScreenFlow.inverseScalePercent(bounds[0]);
			ih = ScreenFlow.inverseScalePercent(bounds[1]);
			bounds[0] -= iw;
			bounds[1] -= ih;
			bounds[2] -= iw;
			bounds[3] -= ih;
		}
		bounds[0] += posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		bounds[1] += posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		bounds[2] += bounds[0];
		bounds[3] += bounds[1];
		bounds[0] <<= Settings.threadPoolSize;
		bounds[1] <<= Settings.threadPoolSize;
		bounds[2] <<= Settings.threadPoolSize;
		bounds[3] <<= Settings.threadPoolSize;
		clampSize(bounds);
	}

	public static void fillBounds(Sprite map, int[] bounds, int x, int y, int posX,
			int posY, int n) {
		posX = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		posY = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		int i = map.getFrameId(x, y);
		int offX = 0;
		int offY = 0;
		// Shift the bounds to the place where the scaled sprite is actually
		// drawn on screen
		if (MainGameCanvas.isScaled) {
			offX = ScreenFlow.inverseScalePercent(map.getFrameOffsetX(i));
			offY = ScreenFlow.inverseScalePercent(map.getFrameOffsetY(i));
		}
		map.getBounds(bounds, x, y, posX - offX, posY - offY, n);
		bounds[0] <<= Settings.threadPoolSize;
		bounds[1] <<= Settings.threadPoolSize;
		bounds[2] <<= Settings.threadPoolSize;
		bounds[3] <<= Settings.threadPoolSize;
		clampSize(bounds);
	}

	void rebuildPart(int index) {
		if (getMap() != null) {
			int x = getSpriteX();
			int y = getSpriteY();
			switch (index) {
				case 0 :
					areaA = ArrayUtils.ensureArray(areaA, 4);
					break;
				case 1 :
					areaB = ArrayUtils.ensureArray(areaB, 4);
					break;
				case 2 :
					areaC = ArrayUtils.ensureArray(areaC, 4);
					break;
				case 3 :
					ArrayUtils.clearArray(bounds);
					break;
			}
			if (x >= 0 && y >= 0) {
				switch (index) {
					case 0 :
						updateBounds(0, areaA);
						break;
					case 1 :
						updateBounds(1, areaB);
						break;
					case 2 :
						updateBounds(2, areaC);
						break;
					case 3 :
						fillBounds(sprite.getMap(), bounds, x, y, posX, posY,
								sprite.transform);
						break;
				}
			}
		} else if (type == 5) {
			int w = 6 << Settings.threadPoolSize;
			int h = 6 << Settings.threadPoolSize;
			bounds[0] = posX - w / 2;
			bounds[1] = posY - h / 2;
			bounds[2] = bounds[0] + w;
			bounds[3] = bounds[1] + h;
		}
	}

	public static void clampSize(int[] rect) {
		if (MainGameCanvas.isScaled) {
			int cx = ScreenFlow.scalePercent(getWidth(rect));
			int cy = ScreenFlow.scalePercent(getHeight(rect));
			rect[2] = rect[0] + cx;
			rect[3] = rect[1] + cy;
		}
	}

	public static int getCenterX(int[] bounds) {
		return bounds[0] + bounds[2] >> 1;
	}

	public static int getCenterY(int[] bounds) {
		return bounds[1] + bounds[3] >> 1;
	}

	public static int getWidth(int[] bounds) {
		return bounds[2] - bounds[0];
	}

	public static int getHeight(int[] bounds) {
		return bounds[3] - bounds[1];
	}

	// ---------------------------------------------------------------------------

	public static void initLists() {
		lists = new Unit[2];
		spriteBuffer = new int[4];
		scratchBuffer = new int[4];
	}

	public static void updateAll() {
		for (int i = 0; i < 2; i++) {
			if (GameFlowController.isGameplayActive() || i != 0) {
				updateList(i);
			}
		}
		refreshCursor();
		dragSelected();
		processPendingAction();
		updateTimer();
	}

	public static void updateList(int lid) {
		// Update all actors; removed objects are unlinked automatically
		if (GameFlowController.isGameBusy() && GameFlowController.isLevelEnding()) {
		} else {
			Unit unit = Unit.lists[lid];
			Unit next = null;
			MainGameCanvas.teamMarkerCounts = new int[8];
			GameFlowController.markTimerStart(0);
			for (; unit != null; unit = next) {
				next = unit.nextUnit;
				unit.tick();
				if (GameFlowController.isSkipRequested() && !unit.isUnindexed()) {
					unit.tick();
				}
			}
			GameFlowController.updateFrameTiming(0);
		}
	}

	public static void rescaleLists() {
		for (int i = 0; i < 2; i++) {
			rescaleList(i);
		}
		focusX = indexToPixelX(savedCell);
		focusY = indexToPixelY(savedCell);
	}

	public static void rescaleList(int lid) {
		Unit unit = lists[lid];
		for (; unit != null; unit = unit.nextUnit) {
			unit.rescale();
		}
	}

	public void rescale() {
		updatePosition();
		moveX = moveX * ScreenFlow.getRounding() / 100;
		moveY = moveY * ScreenFlow.getRounding() / 100;
		if (type == 4) {
			setTargetCell(stats[10] * ScreenFlow.getRounding() / 100, stats[11]
					* ScreenFlow.getRounding() / 100);
		} else if (type == 2) {
			stats[1] = stats[1] * ScreenFlow.getRounding() / 100;
			stats[2] = stats[2] * ScreenFlow.getRounding() / 100;
		}
		notifyWaypoints();
	}

	public void updateCell() {
		if (type == 3
				|| type == 2
				|| type == 4) {
			int i = toIsoTileX(posX, posY);
			int j = toIsoTileY(posX, posY);
			cellIndex = j * mapWidth() + i;
			if (type == 2 || type == 4) {
				int cx = indexToPixelX(cellIndex);
				int cy = indexToPixelY(cellIndex);
				cellOffsetX = posX - cx;
				cellOffsetY = posY - cy;
			}
		} else if (type == 0 || type == 6) {
			int px = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
			int py = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
			int cx = px / ScreenFlow.scalePercent(26);
			int cy = py / ScreenFlow.scalePercent(18);
			cellIndex = cy * Sprite2.getMapSize(0)
					+ cx;
			cellOffsetX = px % ScreenFlow.scalePercent(26);
			cellOffsetY = py % ScreenFlow.scalePercent(18);
		}
	}

	public void updatePosition() {
		if (type == 3
				|| type == 2
				|| type == 4) {
			posX = indexToPixelX(cellIndex);
			posY = indexToPixelY(cellIndex);
			if (type == 2 || type == 4) {
				cellOffsetX = cellOffsetX * ScreenFlow.getRounding() / 100;
				cellOffsetY = cellOffsetY * ScreenFlow.getRounding() / 100;
				posX += cellOffsetX;
				posY += cellOffsetY;
			}
			updateCell();
		} else if (type == 0 || type == 6) {
			int par1 = 0;
			int par2 = 0;
			par1 = cellIndex % Sprite2.getMapSize(0);
			par2 = cellIndex / Sprite2.getMapSize(0);
			// Convert to pixels
			posX = par1 * 26 + cellOffsetX << Settings.threadPoolSize;
			posY = par2 * 18 + cellOffsetY << Settings.threadPoolSize;
			posX = ScreenFlow.scalePercent(posX);
			posY = ScreenFlow.scalePercent(posY);
		} else {
			posX = posX * ScreenFlow.getRounding() / 100;
			posY = posY * ScreenFlow.getRounding() / 100;
		}
	}

	public static Unit findUnitById(int listNr, int id) {
		Unit unit = lists[listNr];
		for (; unit != null; unit = unit.nextUnit) {
			if (unit.team == id) {
				return unit;
			}
		}
		return null;
	}

	public static void renderAll() {
		int i = 0;
		clearPathState();
		if (active) {
			drawEdges();
		}
		GameFlowController.markTimerStart(1);
		for (i = 0; i < 2; i++) {
			if (GameFlowController.isGameplayActive() || i != 0) {
				renderList(i);
			}
		}
		GameFlowController.updateFrameTiming(1);
	}

	public static void renderList(int lid) {
		Unit unit = lists[lid];
		int extend = 50;
		for (; unit != null; unit = unit.nextUnit) {
			if ((isTileInView(unit.bounds[2]) >= 0 - extend
					&& isTileInView(unit.bounds[0]) <= MainGameCanvas.screenTilesW + extend
					&& isTileRowInView(unit.bounds[3]) >= 0 - extend
					&& isTileRowInView(unit.bounds[1]) <= MainGameCanvas.screenTilesH + extend
					|| MainGameCanvas.forceRedraw)
					&& ((unit.flags & 0x1000) == 0
							|| unit.activeEffect != null
							|| unit.auxSprite != null
							|| (unit.flags & 0x20000) != 0)) {
				unit.updateActor();
			} else if (!unit.isFactoryKind() && !unit.isScoutKind()
					|| !GameFlowController.isGameplayActive()
					|| isTileInView(unit.bounds[2]) < 0
					|| isTileInView(unit.bounds[0]) > MainGameCanvas.screenTilesW
					|| isTileRowInView(unit.bounds[3]) < 0
					|| isTileRowInView(unit.bounds[1]) > MainGameCanvas.screenTilesH) {
				if (unit.type == 3) {
					if (!GameFlowController.isGameplayActive()) {
						unit.drawHealthBar();
					} else {
						unit.drawAttachments();
					}
				}
			} else {
				// Visible unit that is not redrawn: only update its ratio
				unit.drawRatioLabel();
			}
		}
	}

	public static boolean applyPendingMoves() {
		boolean changed = false;
		for (int i = 0; i < 2; i++) {
			Unit unit = lists[i];
			for (; unit != null; unit = unit.nextUnit) {
				if (unit.isFlag8192Set()) {
					unit.setFlag8192(false);
					unit.setFlag4096(true);
					changed = true;
				}
			}
		}
		return changed;
	}

	public static void updateAllActors() {
		if (GameFlowController.isGameplayActive()
				|| GameFlowController.isMissionMap()) {
			processList(0, false);
		}
		boolean squashing = Unit.flashing || applyPendingMoves();
		if (Unit.dragging) {
			drawEdges();
		}
		if (MainGameCanvas.forceRedraw
				|| MenuLogic.isOptionEnabled()
				|| Game.velocityX != 0 || Game.velocityY != 0) {
			redrawAll(squashing);
		}
		processList(1, squashing);
	}

	public static void processList(int listNr, boolean squashing) {
		Unit unit = lists[listNr];
		int extend = 50;
		for (; unit != null; unit = unit.nextUnit) {
			unit.clearFlag(131072);
			unit.rebuildPart(3);
			if (MenuLogic.isOptionEnabled()
					|| MainGameCanvas.forceRedraw
					|| MainGameCanvas.unitsDirty
					|| MainGameCanvas.overlayDirty
					|| Game.velocityX != 0
					|| Game.velocityY != 0) {
				if ((unit.flags & 4096) != 0
						|| (unit.flags & 8192) != 0) {
					if (isTileInView(unit.bounds[2]) >= 0 - extend
							&& isTileInView(unit.bounds[0]) <= MainGameCanvas.screenTilesW + extend
							&& isTileRowInView(unit.bounds[3]) >= 0 - extend
							&& isTileRowInView(unit.bounds[1]) <= MainGameCanvas.screenTilesH + extend) {
						unit.render(squashing);
					}
				}
			}
		}
	}

	public static void cleanupAll() {
		for (int i = 0; i < 2; i++) {
			clearList(i);
		}
	}

	public static void clearList(int lid) {
		for (; lists[lid] != null;) {
			lists[lid].unlink();
		}
	}

	// Insert the given actor in the z ordered list; the sort key is
	// priority, then row, then column
	public static void insertSorted(Unit unit, int lid) {
		unit.index = lid;
		unit.animFrame = (unit.priority << 20) + (unit.posY + 128 >> 8 << 10)
				+ (unit.posX + 128 >> 8);
		Unit before = null;
		Unit lowestSuited = lists[lid];
		for (; lowestSuited != null; lowestSuited = lowestSuited.nextUnit) {
			if (unit.animFrame <= (lowestSuited.priority << 20)
					+ (lowestSuited.posY + 128 >> 8 << 10)
					+ (lowestSuited.posX + 128 >> 8)) {
				break;
			}
			before = lowestSuited;
		}
		unit.prev = before;
		unit.nextUnit = lowestSuited;
		if (before == null) {
			lists[lid] = unit;
		} else {
			before.nextUnit = unit;
		}
		if (lowestSuited != null) {
			lowestSuited.prev = unit;
		}
	}

	public static void resortList(int lid) {
		Unit unit = lists[lid];
		Unit changed = null;
		Unit next;
		for (; unit != null; unit = next) {
			next = unit.nextUnit;
			int key = (unit.priority << 20) + (unit.posY + 128 >> 8 << 10)
					+ (unit.posX + 128 >> 8);
			if (key != unit.animFrame) {
				unit.animFrame = key;
				unit.unlink();
				unit.nextUnit = changed;
				changed = unit;
			}
		}
		if (!isSorted(lid)) {
			Graphics2
					.debugAssert(false,
							"ActorLists_UpdateSortZ: After removal of all changes in z something is not in order!");
		}
		Unit nextChanged;
		for (; changed != null; changed = nextChanged) {
			nextChanged = changed.nextUnit;
			insertSorted(changed, lid);
		}
	}

	public void unlink() {
		// Remove from old list
		if (prev != null) {
			prev.nextUnit = nextUnit;
		} else {
			lists[index] = nextUnit;
		}
		if (nextUnit != null) {
			nextUnit.prev = prev;
		}
		index = -1;
		nextUnit = null;
		prev = null;
	}

	public static boolean isSorted(int lid) {
		Unit unit = lists[lid];
		for (; unit != null; unit = unit.nextUnit) {
			if (unit.nextUnit == null) {
				continue;
			}
			if ((unit.priority << 20)
					+ (unit.posY + 128 >> 8 << 10)
					+ (unit.posX + 128 >> 8) > (unit.nextUnit.priority << 20)
					+ (unit.nextUnit.posY + 128 >> 8 << 10)
					+ (unit.nextUnit.posX + 128 >> 8)) {
				Graphics2.log("Incorrect ZOrder!!!");
				return false;
			}
		}
		return true;
	}

	public void initFromArray(int type, int[] unit) {
		this.type = type;
		team = unit[1];
		posX = unit[2] << Settings.threadPoolSize;
		posY = unit[3] << Settings.threadPoolSize;
		if ((this.type == 2 || this.type == 3)
				&& (unit[2] & ~0x7fff) != 0
				&& (unit[3] & ~0x7fff) != 0) {
			int tx = unit[2] & 0x7fff;
			int ty = unit[3] & 0x7fff;
			posX = tileToPixelX(tx, ty);
			posY = tileToPixelY(tx, ty);
		}
		syncTile();
		int spriteIndex = 0;
		int spriteNr = -1;
		switch (this.type) {
			case 0 :
				stats = new int[2];
				stats[0] = unit[4];
				stats[1] = unit[5];
				setPriority(-10);
				updateCell();
				break;
			case 1 :
				stats = new int[3];
				stats[0] = unit[4];
				stats[1] = unit[5];
				stats[2] = unit[6];
				paintFootprint();
				break;
			case 2 :
				stats = new int[9];
				stats[5] = unit[5];
				spriteNr = stats[6] = MainGameCanvas.landscapeSpriteIds[unit[5]];
				updateCell();
				break;
			case 3 :
				stats = new int[30];
				spriteNr = MainGameCanvas.unitSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				stats[2] = 0;
				setLevel(unit[6]);
				setStock(0);
				stats[17] = 0;
				stats[18] = 0;
				stats[19] = 0;
				stats[20] = 0;
				stats[21] = 0;
				if (isSpawnerKind() || isRepairKind()) {
					lastActionTime = MenuLogic.getGameTime();
				}
				int lx = 160;
				setFlag(lx);
				updateFlag1024();
				if (GameFlowController.isGameplayActive()
						|| (GameFlowController.isInLevelRange() && 
								(isFactoryKind()
										|| isScoutKind()
										|| !isMobile()
										|| isHeadquarters() || isHunterKind()))
						|| MainGameCanvas.levelNr < 12) {
					setFlag(2048);
				}
				if (isWorkerKind()) {
					setBonus(5);
					spriteIndex = getSpriteIndex2();
				}
				snapToTile();
				if (!isLoading) {
					if (isAlarmKind()) {
						bindSprite(spriteNr, spriteIndex, -1);
					}
					drawSelectionMarker();
					updateCell();
				}
				break;
			case 4 :
				stats = new int[28];
				spriteNr = MainGameCanvas.mobileSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				stats[2] = unit[6];
				updateCell();
				if (MainGameCanvas.teamMarkerCounts[stats[2]] < 2) {
					setFlag(128);
					MainGameCanvas.teamMarkerCounts[stats[2]]++;
				}
				break;
			case 5 :
				stats = new int[20];
				break;
			case 6 :
				stats = new int[2];
				spriteNr = MainGameCanvas.decorationSpriteIds[unit[4]];
				spriteIndex = unit[5];
				stats[0] = spriteNr;
				stats[1] = spriteIndex;
				setFlag(2048);
				setFlag4096(true);
				updateCell();
				break;
			case 7 :
				stats = new int[11];
				spriteNr = stats[0] = unit[4];
				spriteIndex = stats[1] = unit[5];
				break;
			default :
				this.type = -1;
		}
		attributes = stats;
		try {
			if (spriteNr < 0) {
				spriteNr = MainGameCanvas.defaultSpriteIds[this.type];
			}
			if (spriteNr >= 0) {
				bindSprite(spriteNr, spriteIndex, -1);
			}
		} catch (Exception e) {
		}
	}

	public void tick() {
		if (GameFlowController.isGameplayActive()
				&& (type == 4 && state == 10 && isInsideTarget() && stats[15] > 0
						|| type == 2 && !hasActiveAnimation())
				&& !isPointVisible(posX, posY, 0, 0, 0, 0)) {
			return;
		}
		if (!isFlag8Clear()) {
			return;
		}
		syncSpriteFlag();
		frameTime = Graphics2.frameTime;
		if (type == 4) {
			if (isBlinded()) {
				frameTime = frameTime * 200 / 100;
			}
		} else if (type == 3) {
			frameTime = frameTime * (100 + 0) / 100;
		}
		if (sprite != null) {
			sprite.animate(frameTime);
		}
		updateFrames();
		if (!isFlag16Clear()) {
			return;
		}
		switch (type) {
			case -1 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					unlink();
				}
				break;
			case 2 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					updateState();
				}
				break;
			case 3 :
				update();
				break;
			case 4 :
				updateMobile();
				break;
			case 5 :
				step();
				break;
			case 6 :
				if (GameFlowController.isInLevelRange()) {
				} else {
					updateVisibility();
				}
				break;
			case 7 :
				updateProduction();
				break;
		}
	}

	public void render(boolean squashing) {
		if (isFlag4Set()) {
			return;
		}
		if (!isFlag4096Set()) {
			return;
		}
		// Get the sprite coords
		int px = posX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		int py = posY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		Sprite map = getMap();
		int index = sprite.getFrameIndex();
		int flip = sprite.transform;
		ScreenFlow.checkSelection();
		Sprite2.paintSprite(0, map, index, px, py, flip, squashing);
		ScreenFlow.onTick();
	}

	// Clips to the intersection of both rectangles; false if it is empty or
	// off screen
	public static boolean fillRect(Graphics graphics, int[] mainBounds, int[] subBounds) {
		int x = isTileInView(Graphics2.max(mainBounds[0], subBounds[0]));
		int y = isTileRowInView(Graphics2.max(mainBounds[1], subBounds[1]));
		int x2 = isTileInView(Graphics2.min(mainBounds[2], subBounds[2]));
		int y2 = isTileRowInView(Graphics2.min(mainBounds[3], subBounds[3]));
		int w = x2 - x;
		int h = y2 - y;
		if (x > MainGameCanvas.screenTilesW || x + w < 0
				|| y > MainGameCanvas.screenTilesH || y + h < 0) {
			return false;
		}
		if (w > 0 && h > 0) {
			Graphics2.setClip(graphics, x - 0, y - 0,
					w + 0, h + 0);
			return true;
		}
		return false;
	}

	public void checkCollisions() {
		if (type == 2 || type == 4) {
			Unit unit = lists[1];
			for (; unit != null; unit = unit.nextUnit) {
				if (type == 4 && (flags & 0x80) == 0 && isInsideTarget()) {
					unit = unit.nextUnit;
				}

				if (unit.isFlag4096Set()) {
					if (!unit.isFlag4Set()) {
						if (!unit.isLocked()
								&& !unit.isSpecialState()) {
							int z1 = (unit.priority << 20)
									+ (unit.posY + 128 >> 8 << 10)
									+ (unit.posX + 128 >> 8);
							int z2 = (priority << 20)
									+ (posY + 128 >> 8 << 10)
									+ (posX + 128 >> 8);
							if (z1 > z2
									&& (!unit.isFlag64Set())) {
								unit.rebuildPart(3);
								if (GameFlowController.isGameplayActive()) {
									if (fillRect(Graphics2.graphics, bounds,
											unit.bounds)) {
										unit.syncTile();
										unit.updateSprite();
										Graphics2.setClip(Graphics2.graphics, 0, 0,
												MainGameCanvas.screenTilesW, MainGameCanvas.screenTilesH);
									}
								} else if (ArrayUtils.arraysEqual(bounds,
										unit.bounds)) {
									unit.setFlag(131072);
								}
							}
						}
					}
				}
			}
		}
	}

	public void updateActor() {
		if (type == 4 && (flags & 0x80) == 0) {
			if (isInsideTarget()) {
				return;
			}
		}
		boolean forced = isGridActive() && !dragging
				&& type != 6;
		if (isFlag4Set() || isFlag4096Set()
				&& (flags & 0x20000) == 0 && !forced) {
			if (isFlag4096Set()) {
				if (type == 3) {
					drawAttachments();
					drawHealthBar();
				}
				onPlaced();
			}
			return;
		}
		rebuildPart(3);
		if (!ArrayUtils.matchesMask(bounds)) {
			return;
		}
		syncTile();
		ArrayUtils.clearArray(spriteBuffer);
		switch (type) {
			case 2 :
				if (GameFlowController.isGameplayActive()) {
					processFrame();
				}
				break;
			case 3 :
				render();
				break;
			case 4 :
				cleanupDeadUnit();
				break;
			case 5 :
				drawEffect();
				break;
			case 6 :
				if (GameFlowController.isGameplayActive()) {
					renderIfOnScreen();
				}
				break;
			case 7 :
				renderIfShown();
				break;
		}
		checkCollisions();
		onPlaced();
	}

  int prevState;
  int drawOffsetX;
  int terrainCost;
  GridNode cursor;
  Unit target;

  static PathGrid pathGrid;
  // Tile bits that count as blocked for isFreeTile
  static int blockMask;
  static boolean holdMode;

  // Fixed-point position to screen tile coordinates and back
  public static int toTileX(int posX) {
    // Positions are fixed-point with 8 fraction bits; adding 128 (half a unit) before the shift
    // rounds to the nearest tile instead of flooring. Example: posX 0x3C0 (3.75) gives tile 4,
    // then the screen scroll offset is subtracted.
    return (posX + 128 >> 8) - Game.cameraX;
  }

  public static int toTileY(int posY) {
    return (posY + 128 >> 8) - Game.cameraY;
  }

  public static int fromTileX(int tileX) {
    // Inverse of toTileX with no rounding: adds the scroll offset back and shifts left 8, so tile
    // 4 with offset 0 gives 0x400.
    return tileX + Game.cameraX << 8;
  }

  public static int fromTileY(int tileY) {
    return tileY + Game.cameraY << 8;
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
    for(GridNode c = this.cursor; c != null; c = c.parent) {
      c.decodeCoordinates();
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
        node.col = tileToPixelX(gridX, gridY) + tilePixelWidth();
        node.row = tileToPixelY(gridX, gridY);
        node.setBoundsFromPosition();
        int nextIdx = i - 1;
        // A next node is appended only while lower indices remain, so the final node's next stays
        // null and ends the walk.
        if(nextIdx >= 0) {
          node.parent = new GridNode();
          node = node.parent;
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
    if(isFreeAt(this.cursor.col, this.cursor.row)) {
      // The default mask of 17 is restored on both branches so later isFreeTile callers never see
      // a per-unit mask.
      setDefaultBlockMask();
      clearPath();
      return true;
    } else {
      setDefaultBlockMask();
      // Only when the current waypoint is reached exactly does the cursor move to the next node; a
      // null next means the path is done.
      if(moveTowards(this.cursor.col, this.cursor.row, speed)) {
        GridNode node = this.cursor.parent;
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
    this.moveX = speed * Graphics2.cos(angleIndex) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
    this.moveY = speed * Graphics2.sin(angleIndex) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;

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
    col = (col + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - Game.cameraX;
    row = (row + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - Game.cameraY;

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
    MainGameCanvas.tileData = MainGameCanvas.ensureCapacity(MainGameCanvas.tileData, mapWidth() * mapHeight());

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
      int index = (Integer) Game.objectList[i];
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
        int index = (Integer) Game.objectList[pickIdx];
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
    statsArr[8] -= Graphics2.frameTime;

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
      faceToward(this.cursor.col, this.cursor.row);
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
    if(!MainGameCanvas.busy || Settings.forceUpdate) {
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

    static int dragDirX = -1;
    static byte[] dataBytes;
    static boolean dataLoaded;
    static int sfxCounter;
    static boolean keyHeld;

    public static Unit selectNext() {
        if (hasEnoughResources()) return null;
        if (!ShopScreen.tryPurchase(2, 5, false)) return null;
        // The new piece is built at the origin first so canPlaceAt can be asked about candidate
        // cells before it is given a real position.
        Unit creator = createBuildingAt(0, 0, ScreenFlow.indexOfPrimaryKey(14));
        int creatorTileX = cellXOf(selectedUnit.posX, selectedUnit.posY);
        int creatorTileY = cellYOf(selectedUnit.posX, selectedUnit.posY);
        int targetX = creatorTileX;
        int targetY = creatorTileY;
        boolean foundFreeSlot = false;
        // try the last used direction first: 0 up, 2 right, 4 down, 6 left
        if (dragDirX != -1) {
            switch (dragDirX) {
                case 0:
                    targetX = creatorTileX;
                    targetY = creatorTileY - 1;
                    break;
                case 2:
                    targetX = creatorTileX + 1;
                    targetY = creatorTileY;
                    break;
                case 4:
                    targetX = creatorTileX;
                    targetY = creatorTileY + 1;
                    break;
                case 6:
                    targetX = creatorTileX - 1;
                    targetY = creatorTileY;
                    break;
                default:
                    break;
            }
            if (creator.canPlaceAt(targetX, targetY)) {
                foundFreeSlot = true;
            }
        }

        // Fallback order is up, right, down, left. Each success records its direction in dragDirX
        // so the next call starts there.
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX, creatorTileY - 1)) {
            foundFreeSlot = true;
            targetX = creatorTileX;
            targetY = creatorTileY - 1;
            dragDirX = 0;
        }
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX + 1, creatorTileY)) {
            foundFreeSlot = true;
            targetX = creatorTileX + 1;
            targetY = creatorTileY;
            dragDirX = 2;
        }
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX, creatorTileY + 1)) {
            foundFreeSlot = true;
            targetX = creatorTileX;
            targetY = creatorTileY + 1;
            dragDirX = 4;
        }
        // This last check does not set foundFreeSlot because nothing follows it. If no neighbour
        // passes any check, the target keeps whatever cell was assigned last: either the
        // remembered direction's cell or the selected unit's own cell.
        if(!foundFreeSlot && creator.canPlaceAt(creatorTileX - 1, creatorTileY)) {
            targetX = creatorTileX - 1;
            targetY = creatorTileY;
            dragDirX = 6;
        }
        // Cell coordinates are converted back to pixel space before placing. After that,
        // updatePosition and the wall-shape refresh run on the final position.
        creator.posX = tileToPixelX(targetX, targetY);
        creator.posY = tileToPixelY(targetX, targetY);
        creator.setPlaced(true);
        creator.updatePosition();
        if (creator.isWall()) {
            creator.updateWallShape();
        }
        return creator;
    }

    public static void initGrid() {
        setGridActive(false);
        // The buffer holds one byte per map cell, indexed as y * width + x.
        dataBytes = MainGameCanvas.ensureCapacity(dataBytes, mapWidth() * mapHeight());
        dragging = false;
        flashing = false;
    }

    public static void setGridActive(boolean show) {
        active = show;
        dragging = false;
        flashing = false;
        ScreenFlow.setFading(false);
        if (active) {
            // Opening the grid arms a 1500 countdown. updateTimer consumes it and then shows the
            // overlay.
            startTimer(1500);
        }
    }

    /**
     * dataLoaded acts as a one-shot flag. updateTimer clears it when the countdown expires, so the
     * overlay fade starts only once per arming.
     */
    public static void startTimer(int f) {
        sfxCounter = f;
        dataLoaded = true;
    }

    public static boolean isGridActive() {
        return active;
    }

    public static int gridAt(int cellX, int cellY) {
        // Cells off the map read as 0, so neighbour lookups at the edges see no flags and need no
        // extra bounds checks.
        if (cellX < 0 || cellX >= mapWidth() || cellY < 0 || cellY >= mapHeight()) {
            return 0;
        }
        int dataIndex = (cellY * mapWidth()) + cellX;
        // A second index check guards against a buffer shorter than width * height.
        return dataIndex >= 0 && dataIndex < dataBytes.length ? dataBytes[dataIndex] : 0;
    }

    public static int gridAtPixel(int pixelX, int pixelY) {
        return gridAt(cellXOf(pixelX, pixelY), cellYOf(pixelX, pixelY));
    }

    public static boolean isFreeAtPixel(int pixelX, int pixelY) {
        // Bit 32 marks a cell that rebuildGrid has flagged as part of a unit's area.
        return (gridAtPixel(pixelX, pixelY) & 32) != 0;
    }

    public static void rebuildGrid(boolean showAfter) {
        // Every rebuild starts from the base grid, so flags from earlier rebuilds never pile up.
        Graphics2.copyArray(MainGameCanvas.tileData, 0, dataBytes, 0, dataBytes.length);
        for (Unit Unit2 = lists[1]; Unit2 != null; Unit2 = Unit2.nextUnit) {
            // Only type-3 units that are live and placed contribute. Units in state 7 or dead
            // units are skipped as well.
            if (Unit2.type == 3 && !Unit2.isPendingRemoval() && !Unit2.isLocked() && !Unit2.isStored()) {
                if (!(Unit2.state == 7 || Unit2.isDead())) {
                    int bw = Unit2.getWidth();
                    int bh = Unit2.getHeight();
                    int tileX = cellXOf(Unit2.posX, Unit2.posY);
                    int tileY = cellYOf(Unit2.posX, Unit2.posY);
                    // While the selected unit is being dragged, its area follows the focus point
                    // instead of its stored position.
                    if (Unit2 == selectedUnit && selectedUnit.isDragging()) {
                        tileX = cellXOf(focusX, focusY);
                        tileY = cellYOf(focusX, focusY);
                    }
                    int offset = (tileY * mapWidth()) + tileX;
                    // Walls, and any unit on a mission map or during gameplay, mark their full
                    // range tiles. Other units mark only a border two cells wide.
                    if (Unit2.isWall() || GameFlowController.isMissionMap() || GameFlowController.isGameplayActive()) {
                        collectRangeTiles(offset, bw, bh);
                    } else {
                        collectBorderTiles(offset, bw, bh, 2);
                    }
                    for (int i = 0; i < GameUtils.getObjectCount(); i++) {
                        int collectOffset = (Integer) Game.objectList[i];
                        int collectXGrid = collectOffset % mapWidth();
                        int collectYGrid = collectOffset / mapWidth();
                        int tile = gridAt(collectXGrid, collectYGrid);
                        // A collected tile is flagged only when none of bits 2, 4, 8 or 64 are
                        // set, so cells carrying those flags keep their value.
                        if ((tile & 2) == 0 && (tile & 4) == 0 && (tile & 8) == 0 && (tile & 64) == 0) {
                            dataBytes[(mapWidth() * collectYGrid) + collectXGrid] = 32;
                        }
                    }
                    // The unit's own width-by-height footprint is always flagged, overwriting
                    // whatever value those cells had.
                    for (int y = tileY; y < tileY + bh; y++) {
                        for (int x = tileX; x < tileX + bw; x++) {
                            dataBytes[(mapWidth() * y) + x] = 32;
                        }
                    }
                }
            }
        }
        if (showAfter) {
            setGridActive(true);
        }
    }

    public static void updateTimer() {
        // The countdown pauses during gameplay and while the grid is hidden.
        if (GameFlowController.isGameplayActive() || !active) {
            return;
        }
        // frameTime is subtracted each frame. For example, 1500 at 50 per frame fires after 30
        // frames.
        sfxCounter -= Graphics2.frameTime;
        if (sfxCounter > 0 || !dataLoaded) {
            return;
        }
        dataLoaded = false;
        dragging = false;
        ScreenGame.requestRedraw();
        ScreenFlow.setFading(true);
        ScreenFlow.setFade(255, -255);
    }

    public static void drawGrid() {
        if (!isGridActive()) {
            return;
        }
        int mapW = mapWidth();
        int mapH = mapHeight();
        for (int y = 0; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                int frame = 0;
                if ((gridAt(x, y) & 32) != 0) {
                    int above = gridAt(x, y - 1);
                    int aboveGfx = gridAt(x, y - 1);
                    // 78 is 2 + 4 + 8 + 64, the same blocking bits rebuildGrid checks. A neighbour
                    // counts as joined if it is flagged or carries any of those bits.
                    if ((above & 32) != 0 || (aboveGfx & 78) != 0) {
                        // The neighbour mask uses up 1, down 16, left 64 and right 4, the same
                        // encoding updateWallShape uses. For example, up plus right gives 5.
                        frame = addFlag(0, 1);
                    }
                    int below = gridAt(x, y + 1);
                    int belowGfx = gridAt(x, y + 1);
                    if ((below & 32) != 0 || (belowGfx & 78) != 0) {
                        frame = addFlag(frame, 16);
                    }
                    int left = gridAt(x - 1, y);
                    int leftGfx = gridAt(x - 1, y);
                    if ((left & 32) != 0 || (leftGfx & 78) != 0) {
                        frame = addFlag(frame, 64);
                    }
                    int right = gridAt(x + 1, y);
                    int rightGfx = gridAt(x + 1, y);
                    if ((right & 32) != 0 || (rightGfx & 78) != 0) {
                        frame = addFlag(frame, 4);
                    }
                    // Only masks listed in modeTable get drawn. A flagged cell whose mask is not
                    // found draws nothing.
                    int mapSize = LookupTables.modeTable.length;
                    for (int i = 0; i < mapSize; i++) {
                        if (frame == LookupTables.modeTable[i][0]) {
                            int iPixelToTileX;
                            int iPixelToTileY;
                            if (dragging) {
                                // This rounds a fixed-point position to the nearest whole unit by
                                // adding half a step before shifting. With a shift of 8, 383
                                // becomes (383 + 128) >> 8 = 1.
                                iPixelToTileX = (tileToPixelX(x, y) + (1 << Settings.fixedShift - 1)) >> Settings.fixedShift;
                                iPixelToTileY = (tileToPixelY(x, y) + (1 << Settings.fixedShift - 1)) >> Settings.fixedShift;
                            } else {
                                iPixelToTileX = toTileX(tileToPixelX(x, y));
                                iPixelToTileY = toTileY(tileToPixelY(x, y));
                            }
                            ScreenFlow.checkSelection();
                            Sprite la = MainGameCanvas.sprites[12];
                            int frame2 = LookupTables.modeTable[i][1];
                            if (dragging) {
                                Sprite2.paintSprite(0, la, frame2, iPixelToTileX, iPixelToTileY, 0, flashing);
                            } else {
                                la.drawFrame(Graphics2.graphics, LookupTables.modeTable[i][1], iPixelToTileX, iPixelToTileY, 0);
                            }
                            ScreenFlow.onTick();
                            break;
                        }
                    }
                }
            }
        }
        // flashing lasts for a single drawn frame and is cleared once the whole grid has been
        // painted.
        if (flashing) {
            flashing = false;
        }
    }

    public void drawFootprint(boolean flash) {
        // In edit mode the footprint is hidden for plain finished buildings, and for obstacles
        // that are neither leveled nor wide. Non-leveled units being dragged are also hidden.
        if (ScreenFlow.isFading() && !isLeveledBuilding() && !isWideBuilding() && (isObstacle() || !isConstructing() && !isUpgrading()) || !isLeveledBuilding() && isDragging()) {
            return;
        }
        if (isWall() || isDecoration() || isLocked() || isConstructing() && isObstacle()) {
            return;
        }
        int drawWidth = getWidth();
        int drawHeight = getHeight();
        Sprite la = MainGameCanvas.sprites[12];
        // The frame is picked by footprint height, starting at 10. For example, a height of 3
        // gives frame 12.
        int frame = 10 + drawHeight - 1;
        if (isLeveledBuilding()) {
            // Leveled buildings pick frames 14 to 23 by level, with the level clamped to the range
            // 1 to 10.
            frame = 14 + GameUtils.clamp(getLevel(), 1, 10) - 1;
        }
        // Non-obstacles under construction or upgrade switch to sprite 30, starting at frame 0.
        if (!isObstacle() && (isConstructing() || isUpgrading())) {
            la = MainGameCanvas.sprites[30];
            frame = 0 + drawHeight - 1;
        }
        ScreenFlow.checkSelection();
        if (isDragging()) {
            // A dragged unit is drawn at its synced screen position. Otherwise the fixed-point
            // position is rounded, the same way drawGrid does it.
            syncTile();
            int x = pixelX;
            int y = pixelY;
            la.drawFrame(Graphics2.graphics, frame, x, y, 0);
        } else {
            int tileX = (posX + (1 << Settings.fixedShift - 1)) >> Settings.fixedShift;
            int tileY = (posY + (1 << Settings.fixedShift - 1)) >> Settings.fixedShift;
            Sprite2.paintSprite(0, la, frame, tileX, tileY, 0, flash);
        }
        ScreenFlow.onTick();
    }

    public static void drawAllFootprints(boolean flash) {
        Unit unit = lists[1];
        boolean flash2 = false;
        GameFlowController.markTimerStart(2);
        while (unit != null) {
            if (unit.type == 3 && !unit.isDead()) {
                unit.drawFootprint(flash2);
            }
            unit = unit.nextUnit;
        }
        GameFlowController.updateFrameTiming(2);
    }

    public static int countOfKind(int dataId) {
        int count = 0;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId) {
                count++;
            }
            unit = unit.nextUnit;
        }
        return count;
    }

    public static Unit findClosestToFinish() {
        Unit lowestDamageSilo = null;
        Unit unit = lists[1];
        // The unit with the smallest coded value for remaining time versus total wins. Ties keep
        // the first one in list order. The result is null if no unit is upgrading.
        int bestRatio = Integer.MAX_VALUE;
        while (unit != null) {
            if (unit.type == 3 && unit.isUpgrading()) {
                int max = unit.getTotalSeconds();
                int ratio = GameLogic.getCodedValue(max - unit.getElapsedSeconds(), max);
                if (ratio < bestRatio) {
                    bestRatio = ratio;
                    lowestDamageSilo = unit;
                }
            }
            unit = unit.nextUnit;
        }
        return lowestDamageSilo;
    }

    public static Unit findAt(int cellX, int cellY) {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.occupiesCell(cellX, cellY)) {
                return unit;
            }
            unit = unit.nextUnit;
        }
        return null;
    }

    public static Unit findByKind(int dataId) {
        Unit targetGateway = null;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId) {
                // kind 2 may exist several times: pick the one with the highest level
                if (dataId != 2) {
                    return unit;
                } else if (targetGateway == null) {
                    targetGateway = unit;
                } else if (unit.getLevel() > targetGateway.getLevel()) {
                    targetGateway = unit;
                }
            }
            unit = unit.nextUnit;
        }
        return targetGateway;
    }

    public static Unit findBuildingAt(int cellX, int cellY, int dataId) {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.stats[0] == dataId && unit.occupiesCell(cellX, cellY)) {
                return unit;
            }
            unit = unit.nextUnit;
        }
        return null;
    }

    public static int countObstacles() {
        int count = 0;
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.isObstacle()) {
                count++;
            }
            unit = unit.nextUnit;
        }
        return count;
    }

    public static void spawnObstacles() {
        if (!GameFlowController.isGameplayActive()) {
            return;
        }
        // At most 20 obstacles exist at once. count is how many more may be spawned during this
        // call.
        int max = 20;
        int count = max - countObstacles();
        if (count <= 0) {
            return;
        }
        boolean translated = false;
        for (int kindIndex = 0; kindIndex < MainGameCanvas.spawnKinds.length; kindIndex++) {
            // The interval is read in seconds and compared in milliseconds. For example, 30
            // becomes 30000.
            int actionDuration = getSpawnInterval(kindIndex) * 1000;
            long elapsed = MenuLogic.getGameTime() - ShopScreen.getTimestamp(kindIndex);
            if (elapsed >= actionDuration) {
                int cellX;
                int cellY;
                do {
                    // The central square is half the map width on each side. For a 40-wide map,
                    // that is 20 cells, running from cell 10 to cell 30, bounds included. A cell
                    // drawn inside it is pushed outside on one randomly chosen axis.
                    int centralCordon = mapWidth() / 2;
                    int safeZoneMinX = (mapWidth() - centralCordon) / 2;
                    int safeZoneMaxX = safeZoneMinX + centralCordon;
                    int safeZoneMinY = (mapHeight() - centralCordon) / 2;
                    int safeZoneMaxY = safeZoneMinY + centralCordon;
                    cellX = GameUtils.randomRange(0, mapWidth() - 1);
                    cellY = GameUtils.randomRange(0, mapHeight() - 1);
                    if (cellX >= safeZoneMinX && cellX <= safeZoneMaxX && cellY >= safeZoneMinY && cellY <= safeZoneMaxY) {
                        if (GameUtils.randomRange(0, 100) < 50) {
                            cellX = MainGameCanvas.randomOutside(0, mapWidth() - 1, safeZoneMinX, safeZoneMaxX);
                        } else {
                            cellY = MainGameCanvas.randomOutside(0, mapHeight() - 1, safeZoneMinY, safeZoneMaxY);
                        }
                    }
                } while (!isAreaFree(cellX, cellY, 2, 2));
                Unit createdBuilding = createBuildingAt(tileToPixelX(cellX, cellY), tileToPixelY(cellX, cellY), ScreenFlow.indexOfPrimaryKey(MainGameCanvas.spawnKinds[kindIndex]));
                createdBuilding.setGuarded(false);
                createdBuilding.onSpawned();
                count--;
                ShopScreen.recordTimestamp(kindIndex);
                translated = true;
            }
            // Spawning stops as soon as the cap is reached, even if more kinds are due.
            if (count <= 0) {
                break;
            }
        }
        // The event fires and the level is saved only when at least one obstacle was actually
        // spawned.
        if (translated) {
            GameUtils.unlockAchievement(3);
            GameFlowController.saveLevelInfo();
        }
    }

    public static int getSpawnInterval(int kindIndex) {
        // spawn interval in seconds
        return ShopScreen.getItemField(kindIndex, 6);
    }

    public void removeObstacle() {
        if (isObstacle()) {
            setState(1);
            ShopScreen.setDirty(true);
            if (GameLogic.getRank() > 0) {
                notifyRemoved(this);
            }
            GameFlowController.saveLevelInfo();
        }
    }

    public void rollReward() {
        int kindIndex = ShopScreen.findItemSlot(stats[0]);
        int chance = ShopScreen.getItemField(kindIndex, 7);
        // chance is compared with a value from 0 to 100 using <=, so a chance of 0 can still hit
        // when the roll is 0.
        if (GameUtils.randomRange(0, 100) <= chance) {
            GameLogic.applyDelta(2, ShopScreen.getItemField(kindIndex, 8));
        }
    }

    public static void updateAllWalls() {
        Unit unit = lists[1];
        while (unit != null) {
            if (unit.type == 3 && unit.isWall()) {
                unit.updateWallShape();
            }
            unit = unit.nextUnit;
        }
    }

    /**
     * dir uses 0 up, 2 right, 4 down, 6 left. A neighbour counts only if the tile type is 4 and a
     * kind-14 building on that cell reports isWall.
     */
    public Unit findWallNeighbor(int dir) {
        Unit neighborWall = null;
        int originX = cellXOf(posX, posY);
        int originY = cellYOf(posX, posY);
        int wallTile = 4;
        int targetTile;
        switch (dir) {
            case 0:
                targetTile = tileTypeAt(originX, originY - 1);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX, originY - 1, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 2:
                targetTile = tileTypeAt(originX + 1, originY);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX + 1, originY, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 4:
                targetTile = tileTypeAt(originX, originY + 1);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX, originY + 1, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            case 6:
                targetTile = tileTypeAt(originX - 1, originY);
                if (targetTile == wallTile) {
                    Unit candidateWall = findBuildingAt(originX - 1, originY, 14);
                    if (candidateWall == null || !candidateWall.isWall()) break;
                    neighborWall = candidateWall;
                }
                break;
            default:
                break;
        }
        return neighborWall;
    }

    public void updateWallShape() {
        // bit mask of neighbouring wall pieces: up 1, right 4, down 16, left 64
        int mask = 0;
        if (findWallNeighbor(0) != null) mask = addFlag(0, 1);
        if (findWallNeighbor(4) != null) mask = addFlag(mask, 16);
        if (findWallNeighbor(6) != null) mask = addFlag(mask, 64);
        if (findWallNeighbor(2) != null) mask = addFlag(mask, 4);
        int animationCount = LookupTables.codeTable.length;
        for (int a = 0; a < animationCount; a++) {
            if (mask == LookupTables.codeTable[a][0]) {
                // codeTable supplies the base frame for each mask. The level, clamped to 1 to 10,
                // offsets from that base, so level 3 adds 2.
                int level = GameUtils.clamp(getLevel(), 1, 10);
                setAnimation(LookupTables.codeTable[a][1] + level - 1, -1);
                break;
            }
        }
    }

    public int getBounceOffset() { return stats[2]; }

    public boolean isBouncing() { return stats[3] != 0; }

    public static void setBounceRequested(boolean b) { keyHeld = b; }

    public static boolean isBounceRequested() { return keyHeld; }

    public static void startBounce() {
        if (selectedUnit == null || selectedUnit.isBouncing()) {
            return;
        }
        // A bounce starts only when requested and no bounce is already running. The request is
        // consumed here.
        if (keyHeld) {
            selectedUnit.stats[2] = 0;
            selectedUnit.stats[3] = 2;
            setBounceRequested(false);
        }
    }

    public void updateBounce() {
        if (!isBouncing()) {
            return;
        }
        // The offset climbs by the scaled step until it reaches 12. The step then reverses, and
        // the offset falls back to 0, where the bounce stops.
        stats[2] += GameFlowController.scaleByTickRate(stats[3]);
        if (stats[2] >= 12) {
            stats[2] = 12;
            stats[3] = -1 * stats[3];
        } else if (stats[2] <= 0) {
            stats[2] = 0;
            stats[3] = 0;
        }
    }

    public void onAction(boolean action) {
    }

    public void onUpdate() {
    }

    public void drawEffects() {
        if (activeEffect == null && auxSprite == null) {
            return;
        }
        int tileW = tileWidth();
        int tileH = tileHeight();
        syncTile();
        if (activeEffect != null && state != 2) {
            int newX = pixelX;
            int newY = pixelY;
            int tmpX = 0;
            int tmpY = 0;
            // Bubbles sit two tiles above the footprint's top, at its right edge. The aux sprite
            // is drawn underneath at the same anchor.
            if (isCollectBubble(activeEffect) || isAlertBubble(activeEffect) || isStatusBubble(activeEffect)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 2) * tileH;
                int eff2 = newX + tmpX;
                int eff3 = newY - tmpY;
                if (auxSprite != null) {
                    drawAnchoredEffect(auxSprite, eff2, eff3, 0, true);
                }
                drawAnchoredEffect(activeEffect, eff2, eff3, 0, true);
                // A tap on the bubble is accepted only during gameplay, in input mode 3, with no
                // dialog open and camera control allowed.
                boolean showEff3 = (isCollectBubble(activeEffect) || isAlertBubble(activeEffect)) && GameFlowController.isGameplayActive() && MainGameCanvas.activeDialog == -1 && MainGameCanvas.inputMode == 3 && MenuLogic.canControlCamera();
                if (showEff3) {
                    Sprite la = activeEffect.getSprite();
                    int frameIx = activeEffect.getFrameIndex();
                    int modeIx = activeEffect.getModeIndex();
                    int[] boundingBox = new int[4];
                    la.getFrameBounds(boundingBox, frameIx, modeIx, eff2, eff3, 0);
                    boundingBox[3] += 0;
                    boolean inView = boundingBox[0] > -1 && boundingBox[1] > -1 && hitTest(boundingBox);
                    if (inView && (Graphics2.getTouchState() == 5 || Graphics2.getTouchState() == 11)) {
                        setReady(false, true);
                        int slotIndex = -1;
                        // Slot -1 is passed when the unit is neither a primary nor a secondary
                        // collector.
                        if (isPrimaryCollector()) {
                            slotIndex = 0;
                        } else if (isSecondaryCollector()) {
                            slotIndex = 1;
                        }
                        GameLogic.sumSlotValues(slotIndex);
                        GameLogic.readStat(slotIndex);
                        resetCollection();
                    }
                }
            } else {
                if (isCornerEffect(activeEffect)) {
                    tmpX = getWidth() * tileW;
                    tmpY = (getHeight() - 1) * tileH;
                    boolean raisedTop = hasRaisedTop();
                    boolean wideBuilding = isWideBuilding();
                    // The corner effect is shifted 15 pixels further up for raised-top buildings
                    // and 15 pixels further right for wide buildings.
                    if (raisedTop) {
                        tmpY -= 15;
                    }
                    if (wideBuilding) {
                        tmpX += 15;
                    }
                    newX += tmpX;
                    newY -= tmpY;
                }
                drawEffect(activeEffect, newX, newY, 0);
            }
        }
        if (auxSprite != null) {
            int newX = pixelX;
            int newY = pixelY;
            int tmpX = 0;
            int tmpY = 0;
            // High and center icons sit two tiles above the footprint and mid icons sit one tile
            // above. Center icons are horizontally centred on half the width, using integer
            // division.
            if (isHighIcon(auxSprite)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 2) * tileH;
            } else if (isMidIcon(auxSprite)) {
                tmpX = getWidth() * tileW;
                tmpY = (getHeight() + 1) * tileH;
            } else if (isCenterIcon(auxSprite)) {
                tmpX = (getWidth() / 2) * tileWidth();
                tmpY = (getHeight() + 2) * tileHeight();
            }
            newX += tmpX;
            newY -= tmpY;
            drawEffect(auxSprite, newX, newY, 0);
        }
    }

    public void drawHealthBar() {
        if (GameFlowController.isGameplayActive() || getStatValue(11) <= 0 || isConstructing()) {
            return;
        }
        int tileW = tileWidth();
        int tileH = tileHeight();
        int barW = 30;
        int barH = 4;
        if (isPositionDirty()) {
            syncTile();
        }
        // The 30-pixel bar is offset from the footprint's right edge by half its width. Its
        // vertical offset from the footprint's top uses the bar width.
        int originX = pixelX + (getWidth() * tileW) - barW / 2;
        int originY = pixelY - (getHeight() * tileH) - barW;
        drawBar(originX, originY, barW, barH, getHealth(), getMaxHealth());
    }

    public void drawEllipse(int tileCX, int tileCY, int w, int h, int lineThick, int color) {
        // Scaling can shrink the line thickness to 0, so it is kept at a minimum of 1 pixel.
        if (MainGameCanvas.scaleGraphics) {
            w = ScreenFlow.scalePercent(w);
            h = ScreenFlow.scalePercent(h);
            lineThick = ScreenFlow.scalePercent(lineThick);
            if (lineThick < 1) {
                lineThick = 1;
            }
        }
        Graphics2.setColor(color);
        // Three passes of arcs are drawn, each shrinking or offsetting by one pixel per step of
        // thickness, to build a thick outline.
        for (int i = 0; i < lineThick; i++) {
            Graphics2.drawArc(tileCX + i - (w / 2), tileCY + i - (h / 2), w - (i * 2), h - (i * 2), 0, 360);
        }
        for (int i2 = 0; i2 < lineThick; i2++) {
            Graphics2.drawArc(tileCX + i2 - (w / 2), tileCY + i2 - (h / 2), w - i2, h - i2, 0, 360);
        }
        for (int i3 = 0; i3 < lineThick; i3++) {
            Graphics2.drawArc(tileCX - (w / 2), tileCY - (h / 2), w - i3, h - i3, 0, 360);
        }
    }

    public int getAttackRange() {
        int unitId = stats[0];
        int level = getLevel() - 1;
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            // If the unit's data cannot be found, the range falls back to 10.
            return 10;
        }
        int result = BattleTownLogic.getTableEntry(dataId, dataVersion, 12, level);
        // Long shot applies only from level 10 upward, with a 20 percent chance per call of a
        // range of 1500.
        if (hasLongShot() && (getLevel() >= 10) && (GameUtils.randomRange(0, 100) < 20)) {
            result = 1500;
        }
        // An active boost scales the range by 175/100. For example, 400 becomes 700.
        return hasBoostItem() && isBoostActive() ? (result * 175) / 100 : result;
    }

    public int getCooldown() {
        int unitId = stats[0];
        int level = getLevel() - 1;
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            return 2000;
        }
        int result = BattleTownLogic.getTableEntry(dataId, dataVersion, 16, level);
        // An active boost removes the cooldown entirely.
        return (hasBoostItem() && isBoostActive()) ? 0 : result;
    }

    public int getRangeRadius() {
        // The stat is multiplied by 18 to get the radius. For example, 5 becomes 90.
        return getStatScaled(13) * 18;
    }

    public int getMinRangeRadius() {
        return getStatScaled(15) * 18;
    }

    public int getStatScaled(int statField) {
        int level;
        int unitId = stats[0];
        int level2 = getLevel() - 1;
        // Levels below 1 read row 0 of the data table.
        if (level2 < 0) {
            level = 0;
        } else {
            level = level2;
        }
        int dataId = ShopScreen.getItemType(unitId);
        int dataVersion = ShopScreen.findSlotValue(unitId);
        if (dataId == -1 || dataVersion == -1) {
            Graphics2.log("can't find Data ID " + unitId + " to read defence attack range");
            return 7;
        }
        int result = BattleTownLogic.getTableEntry(dataId, dataVersion, statField, level);
        return result;
    }

    public void drawRangeCircles() {
        if (!showsRange()) {
            return;
        }
        if (isPositionDirty()) {
            syncTile();
        }
        int tileW = tileWidth();
        tileHeight();
        int lineThick = 1;
        int attackW = getRangeRadius() * 2;
        if (isBouncing()) {
            // Each point of bounce offset shrinks the width by 6, so the peak of 12 removes 72.
            attackW -= getBounceOffset() * 6;
        }
        // squash height
        int attackH = (attackW * 18) / 26;
        int centerX = pixelX + (getWidth() * tileW);
        int centerY = pixelY;
        drawEllipse(centerX, centerY, attackW, attackH, lineThick, 16777215);
        int radar = getMinRangeRadius();
        // The minimum-range ring is drawn in red only when it is positive.
        if (radar > 0) {
            int radarW = radar * 2;
            if (isBouncing()) {
                radarW -= getBounceOffset() * 6;
            }
            int radarH = (radarW * 18) / 26;
            drawEllipse(centerX, centerY, radarW, radarH, lineThick, 16711680);
        }
    }

    public void drawTimerBar() {
        if (isUpgrading() && !isDefeated()) {
            int tileW = tileWidth();
            int tileH = tileHeight();
            int x = this.pixelX + getWidth() * tileW;
            int y = this.pixelY;
            rebuildPart(3);
            x += 12;
            // The panel is anchored above the top of the bounds rectangle. rebuildPart(3) runs
            // first so bounds[1] is current when it is read here.
            y = toScreenY(this.bounds[1]) - tileH;
            int elapsed = getElapsedSeconds();
            int duration = getActionDuration();
            // Integer percent truncates toward zero. With elapsed 45 and duration 60 it gives 4500
            // / 60 = 75. A duration of 0 throws ArithmeticException.
            int percent = elapsed * 100 / duration;
            // The label shows the time left, not the elapsed time. With 60 and 45 it formats 15
            // seconds.
            String string = MainGameCanvas.formatTime(duration - elapsed, true);
            MainGameCanvas.drawElementAt(3, 85, x, y);
            MainGameCanvas.drawProgressBar(3, 85, 86, percent, x, y, true);
            MainGameCanvas.drawTextAt(Graphics2.graphics, string, 3, 87, false, x, y);
        }
    }

    public void drawCountdown() {
        if (isTimedKind() && Game.upgradeItem >= 0 && GameFlowController.isGameplayActive()) {
            int tileW = tileWidth();
            int tileH = tileHeight();
            int x = this.pixelX + getWidth() * tileW;
            int y = this.pixelY;
            rebuildPart(3);
            x += 0;
            y = toScreenY(this.bounds[1]) - tileH;
            y += 0;
            MainGameCanvas.drawElementAt(3, 85, x, y);
            int buildTime = BattleTownLogic.getBuildTime(Game.upgradeItem, Game.upgradeLevelIndex);
            // Game time is in milliseconds and is divided down to whole seconds before the stored
            // start second is subtracted. At game time 125400 ms with start 100, elapsed is 25.
            int elapsed = (int)(MenuLogic.getGameTime() / 1000L - Game.upgradeStartTime);
            int remaining = buildTime - elapsed;
            // If the build time for the current type and level is 0, this throws
            // ArithmeticException. Elapsed can exceed buildTime, which gives a percent above 100
            // and a negative remaining.
            int percent = elapsed * 100 / buildTime;
            MainGameCanvas.drawProgressBar(3, 85, 86, percent, x, y, true);
            String string = MainGameCanvas.formatTime(remaining, true);
            MainGameCanvas.drawTextAt(Graphics2.graphics, string, 3, 87, false, x, y);
        }
    }

    public void drawRatioLabel() {
        if (GameFlowController.isGameplayActive() && (this.isFactoryKind() || this.isScoutKind())) {
            if (!this.isGuarded() && !this.isUpgrading() && !this.isSpecialState()) {
                if (this.isFlag4096Set()) {
                    this.syncTile();
                }

                // The shift halves the tile size, so a 32 px tile gives 16. The panel sits up and
                // left of the unit, further away for larger footprints.
                int halfTileW = tileWidth() >> 1;
                int halfTileH = tileHeight() >> 1;
                int x = this.pixelX - (4 + this.getWidth()) * halfTileW;
                int y = this.pixelY - (2 + this.getHeight()) * halfTileH;
                x += 0;
                y += 0;
                MainGameCanvas.drawElementAt(5, 67, x, y);
                String string = "";
                if (this.isFactoryKind()) {
                    // Language 17 puts the two numbers in reverse order. The label is still the
                    // same pair joined by a slash.
                    if (MainGameCanvas.languageId == 17) {
                        string = string + "" + ScreenFlow.countReadyUnits() + "/" + BattleTownLogic.getTotalUpkeep();
                    } else {
                        string = string + "" + BattleTownLogic.getTotalUpkeep() + "/" + ScreenFlow.countReadyUnits();
                    }
                } else {
                    // A scout shows tower bonus against weighted upkeep. A factory instead shows
                    // ready units against total upkeep.
                    int towerBonus = BattleTownLogic.sumTowerBonus();
                    int upkeep = BattleTownLogic.getWeightedUpkeep();
                    if (MainGameCanvas.languageId == 17) {
                        string = string + "" + towerBonus + "/" + upkeep;
                    } else {
                        string = string + "" + upkeep + "/" + towerBonus;
                    }
                }

                MainGameCanvas.drawTextAt(Graphics2.graphics, string, 5, 68, false, x, y);
            }
        }
    }

    public void setLevel(int level) {
        // The level is stored through identityCopy, and getLevel reads the slot back directly.
        this.stats[8] = GameLogic.identityCopy(level);
        if (this.isSpawnKind()) {
            // Only during gameplay is the spawn level saved and slot 16 persisted. The global
            // spawnLevel is updated in either case.
            if (GameFlowController.isGameplayActive()) {
                Game.hintLevel = this.getLevel();
                SaveManager.saveSlot(16);
            }

            MainGameCanvas.spawnLevel = this.getLevel();
        }
    }

    public int getLevel() {
        return this.stats[8];
    }

    public void setBonus(int bonus) {
        this.stats[9] = bonus;
    }

    public int getBonus() {
        return this.stats[9];
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isWallKind() {
        int kind = this.stats[0];
        return kind == 26 || kind == 29;
    }

    public boolean isSpawnKind() {
        return this.stats[0] == 5;
    }

    public boolean isDepotKind() {
        return this.stats[0] == 2;
    }

    public boolean isTimedKind() {
        return this.stats[0] == 3;
    }

    public boolean isRepairKind() {
        return this.stats[0] == 18;
    }

    public boolean isTollKind() {
        return this.stats[0] == 6;
    }

    public boolean isFactoryKind() {
        return this.stats[0] == 16;
    }

    public boolean isMobile() {
        return this.isScoutKind() || this.isWorkerKind() || this.isHeadquarters();
    }

    public boolean isScoutKind() {
        return this.stats[0] == 9;
    }

    public boolean isWorkerKind() {
        return this.stats[0] == 4 || this.stats[0] == 10 || this.stats[0] == 11;
    }

    public boolean isWorkerOrHome() {
        return this.stats[0] == 4 || this.stats[0] == 10 || this.stats[0] == 11 || this.stats[0] == 1;
    }

    public int computeYield(int index) {
        int yield = 0;
        if (this.isWorkerOrHome()) {
            // Yield comes from column 19 of the shop table for this kind. The index is passed
            // through unchanged.
            yield = BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 19, index);
        }

        // Negative table entries are clamped to 0, so callers never see a negative yield.
        return yield < 0 ? 0 : yield;
    }

    public boolean isFarmerKind() {
        return this.stats[0] == 4;
    }

    public boolean isHunterKind() {
        return this.stats[0] == 11;
    }

    public boolean hasCharge() {
        return this.stats[15] > 0;
    }

    public boolean isMinerKind() {
        return this.stats[0] == 10;
    }

    public boolean isHeadquarters() {
        return this.stats[0] == 1;
    }

    public boolean isTrapKind() {
        return this.stats[0] == 39 || this.stats[0] == 41;
    }

    public boolean isTrapA() {
        return this.stats[0] == 39;
    }

    public boolean isTrapB() {
        return this.stats[0] == 41;
    }

    public boolean isTowerKind() {
        return this.stats[0] == 14;
    }

    public boolean isTowerRangeA() {
        return this.isTowerKind() && this.getSpriteX() >= 0 && this.getSpriteX() <= 9;
    }

    public boolean isTowerRangeB() {
        return this.isTowerKind() && this.getSpriteX() >= 20 && this.getSpriteX() <= 29;
    }

    public int getFrameNorth() {
        // Each facing uses a block of 10 frames, one per level. The level is clamped to 1..10
        // first, so level 3 facing west gives 20 + 3 - 1 = 22. East and south share the same
        // block, 30..39.
        return 0 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameEast() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameWest() {
        return 20 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameSouth() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameFront() {
        return 10 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameBack() {
        return 40 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public boolean isAlarmKind() {
        return this.stats[0] == 15;
    }

    public void checkDetectionTrigger() {
        // The check runs only outside active gameplay or while the game is busy.
        if (this.isAlarmKind() && (!GameFlowController.isGameplayActive() || GameFlowController.isGameBusy())) {
            Unit unit = lists[1];
            // Vertically facing alarms are reset unless an intruder is inside them
            boolean noIntruder = false;
            if (this.isVerticalFacing()) {
                noIntruder = true;
            }

            for (; unit != null; unit = unit.nextUnit) {
                if (this.isVerticalFacing()) {
                    if (unit.type == 4 && this.containsTile(this.toIsoTileX(unit.posX, unit.posY), this.toIsoTileY(unit.posX, unit.posY))) {
                        noIntruder = false;
                        break;
                    }
                } else if (unit.type == 4 && (unit.isPlayerSide() || !unit.isPlayerSide() && unit.isKindOne()) && this.containsTile(this.toIsoTileX(unit.posX, unit.posY), this.toIsoTileY(unit.posX, unit.posY))) {
                    this.setAlerted(true);
                    break;
                }
            }

            if (noIntruder) {
                this.setAlerted(false);
            }
        }
    }

    public void setAlerted(boolean alerted) {
        if (alerted) {
            // The high/low frame block is picked from the current sprite frame. Alert frames are
            // 30/20 and idle frames are 10/0, each plus level - 1.
            if (this.isAlertHigh()) {
                this.setSpriteFrame(this.getFrameHigh(), -1);
            } else {
                this.setSpriteFrame(this.getFrameMid(), -1);
            }

            // Outside gameplay the tile under the unit is redrawn, with mode 1 when alerted and
            // mode 8 when not.
            if (!GameFlowController.isGameplayActive()) {
                this.drawTile(this.posX, this.posY, 1);
            }
        } else {
            if (this.isAlertHigh()) {
                this.setSpriteFrame(this.getFrameLow(), -1);
            } else {
                this.setSpriteFrame(this.getFrameIdle(), -1);
            }

            if (!GameFlowController.isGameplayActive()) {
                this.drawTile(this.posX, this.posY, 8);
            }
        }
    }

    public int getFrameLow() {
        return 10 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameIdle() {
        return 0 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameHigh() {
        return 30 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameMid() {
        return 20 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameMax() {
        return 50 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public int getFrameAlt() {
        return 40 + SaveManager.clamp(this.getLevel(), 1, 10) - 1;
    }

    public boolean isAlertHigh() {
        return this.isAlarmKind() && isIndexHigh(this.getSpriteX());
    }

    public static boolean isIndexHigh(int index) {
        // A frame index within each group of 20 is "high" in its second half, 10..19 and 30..39.
        // isIndexLow covers 0..9 and 20..29, and the two never overlap.
        return index >= 10 && index <= 19 || index >= 30 && index <= 39;
    }

    public boolean isAlertLow() {
        return this.isAlarmKind() && isIndexLow(this.getSpriteX());
    }

    public static boolean isIndexLow(int index) {
        return index >= 0 && index <= 9 || index >= 20 && index <= 29;
    }

    public boolean isVerticalFacing() {
        int frame = this.getSpriteX();
        // This covers the 20..39 range: both the low group 20..29 and the high group 30..39.
        return frame >= 30 && frame <= 39 || frame >= 20 && frame <= 29;
    }

    public boolean hasBlockedVertical() {
        int tileX = this.toIsoTileX(this.posX, this.posY);
        int tileY = this.toIsoTileY(this.posX, this.posY);
        int width = this.getWidth();
        int height = this.getHeight();
        int before = getTile(tileX, tileY - 1);
        // A low alarm's footprint is 1 wide and 2 high, so the tile beyond the far end uses
        // height. Otherwise width is used. Bit 4 of a tile marks it as blocking.
        int afterY = this.isAlertLow() ? tileY + height : tileY + width;
        int after = getTile(tileX, afterY);
        return (before & 4) != 0 || (after & 4) != 0;
    }

    public boolean hasBlockedHorizontal() {
        int tileX = this.toIsoTileX(this.posX, this.posY);
        int tileY = this.toIsoTileY(this.posX, this.posY);
        int width = this.getWidth();
        int height = this.getHeight();
        int before = getTile(tileX - 1, tileY);
        // This mirrors hasBlockedVertical along X. A high alarm is 2 wide, so width is used for
        // it.
        int afterX = this.isAlertHigh() ? tileX + width : tileX + height;
        int after = getTile(afterX, tileY);
        return (before & 4) != 0 || (after & 4) != 0;
    }

    public boolean isFootKind() {
        return this.stats[0] == 8;
    }

    public boolean isMountedKind() {
        return this.stats[0] == 7;
    }

    public void refreshFacing() {
        // The return value is discarded, so the call is kept only for any effect getSpriteX may
        // have.
        this.getSpriteX();
    }

    public int computeRate(long time) {
        int rate = 0;
        if (this.isTollKind() || this.isRepairKind()) {
            int levelIndex = this.getLevel() - 1;
            rate = 0 + BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 13, levelIndex);
            // The multiplier is 100%, so the table rate passes through unchanged. Rate is units
            // per hour, because tickProduction divides by 3600000 ms.
            rate = rate * (100 + 0) / 100;
        }

        return rate;
    }

    public void tickProduction(boolean force) {
        if (GameFlowController.isGameplayActive()) {
            if (this.isRepairKind() || this.isTollKind()) {
                if (!this.isUpgrading()) {
                    int capacity = this.getYieldFor(-1);
                    // When full and not forced, the timestamp moves forward so idle time while
                    // full is never credited later.
                    if (this.getStock() >= capacity && !force) {
                        this.lastActionTime = MenuLogic.getGameTime();
                    } else {
                        // Production is elapsed ms times rate divided by one hour in ms. With 30
                        // minutes elapsed (1800000 ms) at 120 per hour, that is 1800000 * 120 /
                        // 3600000 = 60. The multiply is done in long, so it does not overflow int
                        // before the divide.
                        int produced = (int)((MenuLogic.getGameTime() - this.lastActionTime) * this.computeRate(MenuLogic.getGameTime()) / 3600000L);
                        // The timestamp only moves forward when something was produced, so
                        // fractions of a unit keep building up across ticks.
                        if (produced > 0 || force) {
                            this.setStock(GameLogic.clampSum(this.getStock(), produced, capacity));
                            this.lastActionTime = MenuLogic.getGameTime();
                            this.stats[17]++;
                            // Extend info is saved on every 4th production step, or at once when
                            // forced, to limit how often saves happen.
                            if (force || this.stats[17] >= 4) {
                                this.stats[17] = 0;
                                GameFlowController.saveLevelExtendInfo();
                            }

                            Sprite sprite;
                            int fillingFrame;
                            int idleFrame;
                            int fullFrame;
                            if (this.isRepairKind()) {
                                sprite = MainGameCanvas.effectSprites[23];
                                fillingFrame = 3;
                                idleFrame = 0;
                                fullFrame = 1;
                            } else {
                                sprite = MainGameCanvas.effectSprites[22];
                                fillingFrame = 3;
                                idleFrame = 0;
                                fullFrame = 1;
                            }

                            if (this.getStock() == capacity) {
                                // The full effect and the notice trigger only once, on the change
                                // to full. The notice is held back during early tutorial steps
                                // (state 4, step below 3) and in state 31.
                                if (this.activeEffect == null || this.activeEffect.getAnimationId() != fullFrame) {
                                    this.activeEffect = this.getFrame(sprite, this.activeEffect, fullFrame, -1);
                                    if (MainGameCanvas.currentState != 4 || MainGameCanvas.stage >= 3) {
                                        if (MainGameCanvas.currentState != 31) {
                                            GameScreens.showScreen(18);
                                        }
                                    }
                                }
                            } else if (this.getStock() >= capacity * 10 / 100 && (this.activeEffect == null || this.activeEffect.getAnimationId() != fillingFrame && this.activeEffect.getAnimationId() != idleFrame)) {
                                if (MainGameCanvas.currentState != 4 || MainGameCanvas.stage >= 3) {
                                    if (MainGameCanvas.currentState != 31) {
                                        GameScreens.showScreen(18);
                                    }
                                }

                                this.activeEffect = this.getFrame(sprite, this.activeEffect, fillingFrame, 1);
                            }
                        }
                    }
                }
            }
        }
    }

    public int getStock() {
        int stock = 0;
        if (this.isRepairKind() || this.isTollKind()) {
            // Stock is read through identityValue, which pairs with identityCopy in setStock.
            // Kinds other than repair and toll always report 0.
            stock = GameLogic.identityValue(this.stats[16]);
        }

        return stock;
    }

    public void setStock(int stock) {
        this.stats[16] = GameLogic.identityCopy(stock);
    }

    public boolean hasStock() {
        this.getYieldFor(-1);
        return this.getStock() >= 1;
    }

    public void collect(boolean force, boolean notifyFull) {
        if (!this.isUpgrading()) {
            if (this.isRepairKind() || this.isTollKind()) {
                if (this.hasStock() || force) {
                    if (this.getStock() > 0) {
                        int resource = -1;
                        if (this.isRepairKind()) {
                            resource = 0;
                        } else if (this.isTollKind()) {
                            resource = 1;
                        }

                        // Resource 0 is filled from repair and resource 1 from toll. If the
                        // resource is already at its limit, nothing is taken, and a notice appears
                        // only when notifyFull is set.
                        int limit = GameLogic.sumSlotValues(resource);
                        int current = GameLogic.readStat(resource);
                        if (current >= limit) {
                            if (notifyFull) {
                                if (resource == 0) {
                                    GameScreens.showScreen(22);
                                    ShopScreen.goToScreen(1161);
                                } else if (resource == 1) {
                                    GameScreens.showScreen(22);
                                    ShopScreen.goToScreen(1162);
                                }
                            }

                        } else {
                            // The transfer is capped by both free room and stock. With limit 500,
                            // current 420 and stock 100, it moves 80 and leaves 20 in stock.
                            int amount = limit - current;
                            if (amount > this.getStock()) {
                                amount = this.getStock();
                            }

                            GameLogic.applyDelta(resource, amount);
                            if (resource == 0) {
                                LevelLoader.addSlotValue(0, amount);
                            } else if (resource == 1) {
                                LevelLoader.addSlotValue(1, amount);
                            }

                            this.setStock(this.getStock() - amount);
                            this.lastActionTime = MenuLogic.getGameTime();
                            GameFlowController.saveLevelExtendInfo();
                            // These fields start the floating "+amount" text: slot 19 is the
                            // active flag, 21 the amount and 20 the rise offset.
                            this.stats[19] = 1;
                            this.stats[21] = amount;
                            this.stats[20] = 0;
                            Sprite sprite;
                            int frame;
                            if (this.isRepairKind()) {
                                sprite = MainGameCanvas.effectSprites[23];
                                frame = 2;
                                GameScreens.showScreen(17);
                            } else {
                                sprite = MainGameCanvas.effectSprites[22];
                                frame = 2;
                                GameScreens.showScreen(19);
                            }

                            this.activeEffect = this.getFrame(sprite, this.activeEffect, frame, 1);
                        }
                    }
                }
            }
        }
    }

    public void updateFloater() {
        if (this.stats[19] != 0) {
            // The text rises 4 px per call and stops after offset 90, which takes about 23 calls.
            this.stats[20] += 4;
            if (this.stats[20] > 90) {
                this.stats[19] = 0;
                this.stats[20] = 0;
            } else {
                String string = "";
                if (this.isRepairKind()) {
                    // Language 15 puts the label before the amount. Other languages put the amount
                    // first.
                    if (MainGameCanvas.languageId == 15) {
                        string = string + SaveManager.getLabel(109) + " +" + SaveManager.getString(this.stats[21]);
                    } else {
                        string = string + "+" + SaveManager.getString(this.stats[21]) + " " + SaveManager.getLabel(109);
                    }
                } else if (this.isTollKind()) {
                    if (MainGameCanvas.languageId == 15) {
                        string = string + SaveManager.getLabel(110) + " +" + SaveManager.getString(this.stats[21]);
                    } else {
                        string = string + "+" + SaveManager.getString(this.stats[21]) + " " + SaveManager.getLabel(110);
                    }
                }

                int tileW = tileWidth();
                int tileH = tileHeight();
                int x = this.pixelX + this.getWidth() * tileW;
                int y = this.pixelY - (5 + this.getHeight()) * tileH;
                y -= this.stats[20];
                y -= 30;
                TextRenderer.useBuffer2();
                MainGameCanvas.overlayRenderer = MainGameCanvas.fonts[2];
                MainGameCanvas.overlayRenderer.drawText(Graphics2.graphics, string, x, y, 3);
            }
        }
    }

    public void resetTimer() {
        this.lastActionTime = 0L;
    }

    public int getAssignedCount(int resource) {
        if (GameFlowController.isGameplayActive()) {
            // During gameplay the count is always computed fresh. Otherwise the stored per-kind
            // value is returned, and -1 for any other kind.
            return this.distributeWork(resource);
        } else if (this.isFootKind()) {
            return this.stats[22];
        } else if (this.isMountedKind()) {
            return this.stats[23];
        } else {
            return -1;
        }
    }

    public int distributeWork(int resource) {
        // Foot kind forces resource 0 and mounted kind forces resource 1. A spawn kind keeps the
        // resource passed in.
        if (this.isFootKind() || this.isSpawnKind() || this.isMountedKind()) {
            if (this.isFootKind()) {
                resource = 0;
            } else if (this.isMountedKind()) {
                resource = 1;
            }

            int assigned = 0;
            int remaining;
            if (GameFlowController.isGameplayActive() || GameFlowController.isTransitioning()) {
                remaining = GameLogic.readStat(resource);
            } else {
                remaining = GameLogic.getStoredOrDefault(resource, Game.levelIndex);
            }

            Unit unit = lists[1];
            // per slot: unit id, capacity, amount given
            int[][] slots = new int[20][3];
            int slotCount = 0;

            while (unit != null) {
                if (unit.type == 3 && (unit.isSpawnKind() || resource == 1 && unit.isMountedKind() || resource == 0 && unit.isFootKind())) {
                    slots[slotCount][0] = unit.team;
                    slots[slotCount][1] = unit.getYieldFor(resource);
                    slots[slotCount][2] = 0;
                    ++slotCount;
                }

                unit = unit.nextUnit;
            }

            // Each round gives every non-full slot the same step, set by the smallest free space
            // and the fair share. For example, with 10 to give and free spaces of 3 and 8: step is
            // 3, both take 3, leaving 4. Next round only the second slot has room (5), share is 4,
            // so it takes 4.
            while (remaining > 0) {
                int step = 0;
                int fullCount = 0;

                for (int index = 0; index < slotCount; ++index) {
                    int free = slots[index][1] - slots[index][2];
                    if (free <= 0) {
                        ++fullCount;
                    } else if (step == 0) {
                        step = free;
                    } else if (free < step) {
                        step = free;
                    }
                }

                if (slotCount == fullCount) {
                    break;
                }

                // When remaining is less than the open slot count, the share falls back to
                // remaining % n, which equals remaining and is never 0. This means a round always
                // makes progress.
                int share = remaining / (slotCount - fullCount) == 0 ? remaining % (slotCount - fullCount) : remaining / (slotCount - fullCount);
                if (step > share) {
                    step = share;
                }

                for (int index = 0; index < slotCount; ++index) {
                    if (slots[index][1] != slots[index][2]) {
                        // The slot that reaches the end takes whatever is left, so earlier slots
                        // in list order get the odd remainder.
                        if (remaining <= step) {
                            slots[index][2] += remaining;
                            remaining = 0;
                            break;
                        }

                        slots[index][2] += step;
                        remaining -= step;
                    }
                }
            }

            for (int index = 0; index < slotCount; ++index) {
                // Slots are matched on the team field. If no slot matches, the result is 0.
                if (slots[index][0] == this.team) {
                    assigned = slots[index][2];
                    break;
                }
            }

            return assigned;
        } else {
            return 0;
        }
    }

    public int getYieldFor(int resource) {
        int yield = 0;
        int levelIndex = this.getLevel() - 1;
        // A level of 0 or below means the unit has no capacity.
        if (levelIndex < 0) {
            return 0;
        } else {
            if (this.isSpawnKind()) {
                if (resource == 1) {
                    // A spawn unit has separate capacity tables: table 5 for resource 1 and table
                    // 6 for resource 0. Any other resource gives 0.
                    yield = BattleTownLogic.getCostTable(5, levelIndex);
                } else if (resource == 0) {
                    yield = BattleTownLogic.getCostTable(6, levelIndex);
                }
            } else if (!this.isFootKind() && !this.isMountedKind() && !this.isRepairKind() && !this.isTollKind()) {
                yield = 0;
            } else {
                yield = BattleTownLogic.getTableEntry(ShopScreen.getItemType(this.stats[0]), ShopScreen.findSlotValue(this.stats[0]), 12, levelIndex);
            }

            return yield;
        }
    }

    public void syncFacing() {
        if (this.type == 3) {
            if (!this.isUpgrading()) {
                if (!this.isSpecialState()) {
                    if (this.isMountedKind() || this.isFootKind()) {
                        if (!this.isGuarded()) {
                            int currentFrame = this.getSpriteX();
                            int defaultFrame = this.getDefaultFrame();
                            if (currentFrame != defaultFrame) {
                                this.setSpriteFrame(defaultFrame, -1);
                                this.refreshFacing();
                                // Flag 8192 marks that the facing was reset here, and it is set
                                // only when the frame actually changed.
                                this.setFlag8192(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void updateAllFacing() {
        Unit unit = lists[1];

        while (unit != null) {
            unit.syncFacing();
            unit = unit.nextUnit;
        }
    }

    public void updateNavTarget() {
        if (this.isDepotKind() && GameFlowController.isGameplayActive()) {
            if (isMarkerCandidate(this)) {
                // The marker icon is shown only while a build in this depot's slot is possible.
                // The effect is cleared only if it is that exact icon, so other effects are left
                // alone.
                if (this.activeEffect == null || this.activeEffect.getSprite() != MainGameCanvas.iconSprites[35] || this.activeEffect.getAnimationId() != 0) {
                    this.activeEffect = this.getFrame(MainGameCanvas.iconSprites[35], this.activeEffect, 0, -1);
                }
            } else if (this.activeEffect != null && this.activeEffect.getSprite() == MainGameCanvas.iconSprites[35] && this.activeEffect.getAnimationId() == 0) {
                this.clearFrames();
            }

        }
    }

    public static boolean isMarkerCandidate(Unit unit) {
        if (unit != null && unit.isDepotKind()) {
            if (!GameFlowController.isGameplayActive()) {
                return false;
            } else {
                int slot = BattleTownLogic.findUnitSlot(unit);
                // A depot with no slot, or one whose slot is empty, never gets the marker.
                if (slot < 0) {
                    return false;
                } else {
                    int buildType = (int)Game.productionQueues[slot][3];
                    return !BattleTownLogic.isSlotEmpty(slot) && BattleTownLogic.canBuildNow(buildType);
                }
            }
        } else {
            return false;
        }
    }

    public void restoreSavedPosition() {
        if (!this.isGuarded()) {
            int currentFrame = this.getSpriteX();
            // The saved frame is applied just for drawing at the focus tile, then the current
            // frame is put back. The alert is set either way.
            this.setSpriteFrame(savedFrame, -1);
            this.drawTile(focusX, focusY, 1);
            this.setSpriteFrame(currentFrame, -1);
        }

        this.setAlerted(true);
    }

    public void setGuarded(boolean guarded) {
        if (guarded) {
            this.stats[10] = 1;
        } else {
            this.stats[10] = 0;
        }
    }

    public boolean isGuarded() {
        return this.stats[10] == 1;
    }

    public int computeBuildTime() {
        int buildTime = 0;
        int kind = this.stats[0];
        // The level is clamped to 1..max, so the table index level - 1 stays in range.
        int level = SaveManager.clamp(this.getLevel(), 1, this.getMaxLevel());
        if (kind == 5) {
            buildTime = BattleTownLogic.getCostTable(4, level - 1);
        } else if (GameFlowController.isMissionMap() && Game.levelIndex <= 4) {
            if (this.stats[0] == 8) {
                buildTime = 720;
            } else if (this.stats[0] == 7) {
                buildTime = 720;
            } else {
                buildTime = 320;
            }
        } else {
            int itemType = ShopScreen.getItemType(kind);
            int slotValue = ShopScreen.findSlotValue(kind);
            int upgradeIndex = BattleTownLogic.mapUpgradeIndex(itemType, 10);
            // A kind missing from the shop tables falls back to 400.
            if (itemType == -1 || slotValue == -1 || upgradeIndex == -1) {
                return 400;
            }

            buildTime = BattleTownLogic.getTableEntry(itemType, slotValue, upgradeIndex, level - 1);
        }

        return buildTime;
    }

    public int getPrice() {
        return this.stats[6];
    }

    public void setPrice(int price) {
        // Negative prices are stored as 0.
        if (price < 0) {
            this.stats[6] = 0;
        } else {
            this.stats[6] = price;
        }
    }

    public static void updateDecay() {
        if (GameFlowController.isGameplayActive()) {
            Unit unit = lists[1];

            while (unit != null) {
                if (unit.type == 3) {
                    // Walls, towers, alarms and spawns are skipped. Every other building's decay
                    // timer is reset to 10000 on each call.
                    if (!unit.isWallKind()) {
                        if (!unit.isTowerKind()) {
                            if (!unit.isAlarmKind()) {
                                if (!unit.isSpawnKind()) {
                                    unit.resetDecay();
                                }
                            }
                        }
                    }
                }

                unit = unit.nextUnit;
            }
        }

    }

    public void decayTimer() {
        if (this.stats[26] <= 0) {
            this.stats[26] = 0;
        } else {
            // The timer counts down by the frame delta and can go below zero for one tick. The
            // next call then clamps it to 0.
            this.stats[26] -= Graphics2.frameTime;
        }
    }

    public boolean isDecaying() {
        return this.stats[26] > 0;
    }

    public void resetDecay() {
        this.stats[26] = 10000;
    }

    public void setTimerA(int value) {
        this.stats[27] = value;
    }

    public void tickTimerA() {
        // Every 5th frame, 5 is taken from the timer and 5 damage is dealt.
        if (this.stats[27] > 0 && Graphics2.frameCounter % 5 == 0) {
            this.stats[27] -= 5;
            this.applyDamage(5, 1);
        }
    }

    public boolean hasTimerB() {
        return this.stats[28] > 0;
    }

    public void startTimerB(int value) {
        // Only mobile units start this timer and enter state 4. Calls for other units do nothing.
        if (this.isMobile()) {
            this.stats[28] = value;
            this.setState(4);
        }
    }

    public void decayTimerB() {
        if (this.isMobile()) {
            if (this.stats[28] > 0) {
                this.stats[28] -= Graphics2.frameTime;
            }
        }
    }

    public int getWidth() {
        int width = 0;
        if (this.isWallKind()) {
            // Wall footprints come from shop item values 5 (width) and 4 (height). An alarm is 2x1
            // when high and 1x2 when low, and a spawn is 5x4.
            width = ShopScreen.getItemField(ShopScreen.findItemSlot(this.stats[0]), 5);
        } else if (this.isAlarmKind()) {
            if (this.isAlertHigh()) {
                width = 2;
            } else {
                width = 1;
            }
        } else if (this.isLocked()) {
            width = 1;
        } else if (this.isSpawnKind()) {
            width = 5;
        } else {
            int kind = this.stats[0];
            width = BattleTownLogic.getScaledStat(ShopScreen.getItemType(kind), ShopScreen.findSlotValue(kind));
        }

        return width;
    }

    public int getHeight() {
        int height = 0;
        if (this.isWallKind()) {
            height = ShopScreen.getItemField(ShopScreen.findItemSlot(this.stats[0]), 4);
        } else if (this.isAlarmKind()) {
            if (this.isAlertHigh()) {
                height = 1;
            } else {
                height = 2;
            }
        } else if (this.isSpawnKind()) {
            height = 4;
        } else if (this.isLocked()) {
            height = 1;
        } else {
            int kind = this.stats[0];
            height = BattleTownLogic.getUpgradeBonus(ShopScreen.getItemType(kind), ShopScreen.findSlotValue(kind));
        }

        return height;
    }

    int idleState;
    static boolean canAttackFlag = false;

    public int getScreenX() {
        int i = getWidth();
        int j = getHeight();
        // Shifts the anchor to the footprint centre on the iso grid: x moves by half the sum of
        // width and height in tile widths.
        return posX + (i + j) * tilePixelWidth() / 2;
    }

    public int getScreenY() {
        int i = getWidth();
        int j = getHeight();
        return posY - (i - j) * tilePixelHeight() / 2;
    }

    public void snapToTile() {
        int i = toIsoTileX(posX, posY);
        int j = toIsoTileY(posX, posY);
        posX = tileToPixelX(i, j);
        posY = tileToPixelY(i, j);
    }

    public void drawTile(int i, int j, int k) {
        fillTiles(toIsoTileX(i, j), toIsoTileY(i, j), getWidth(), getHeight(), k);
    }

    public void drawSelectionMarker() {
        if (isLocked())
            return;
        if (!GameMode.isGameplayActive() && isTrapKind())
            return;
        if (isTowerKind())
            drawTile(posX, posY, 4);
        else if (isAlarmKind())
            drawTile(posX, posY, 8);
        else if (isFactoryKind())
            drawTile(posX, posY, 64);
        else
            drawTile(posX, posY, 2);
    }

    public boolean canMoveToTile(int i, int j) {
        int k = tileToPixelX(i, j);
        int l = tileToPixelY(i, j);
        return canOccupy(k, l);
    }

    public boolean canMoveToIndex(int i) {
        // Map indices are row-major: index = y * mapWidth + x.
        int j = i % mapWidth();
        int k = i / mapWidth();
        return canMoveToTile(j, k);
    }

    public boolean canOccupy(int i, int j) {
        int k = toIsoTileX(i, j);
        int l = toIsoTileY(i, j);
        if (!inMap(k, l))
            return false;
        int i1 = getWidth();
        int j1 = getHeight();
        // Units with neither flag 256 nor flag 512 set use the plain area test and skip the focus
        // exclusion below.
        if (!isFlag256Set() && !isFlag512Set())
            return isAreaFree(k, l, i1, j1);
        if (isAlarmKind()) {
            // For alarm kinds the sprite frame can be swapped here, so width and height are read
            // again after this block.
            if (isAlertHigh()) {
                if (hasBlockedVertical() && !hasBlockedHorizontal())
                    setSpriteFrame(getFrameIdle(), -1);
            } else if (hasBlockedHorizontal() && !hasBlockedVertical())
                setSpriteFrame(getFrameLow(), -1);
            i1 = getWidth();
            j1 = getHeight();
        }
        // The focus footprint is anchored at the tile under focusX/focusY and sized by the saved
        // frame for alarm kinds, or by the current size otherwise.
        int k1 = toIsoTileX(focusX, focusY);
        int l1 = toIsoTileY(focusX, focusY);
        int i2 = i1;
        int j2 = j1;
        if (isAlarmKind()) {
            // measure the footprint with the saved frame, then restore the current one
            int k2 = getSpriteFrame();
            setSpriteFrame(savedFrame, -1);
            i2 = getWidth();
            j2 = getHeight();
            setSpriteFrame(k2, -1);
        }
        for (int l2 = l; l2 < l + j1; l2++) {
            for (int i3 = k; i3 < k + i1; i3++) {
                // Inside the focus footprint a cell is checked only when the unit is guarded;
                // elsewhere every cell of the unit's own footprint must be checked.
                if (isGuarded() || l2 < l1 || l2 > l1 + j2 - 1 || i3 < k1 || i3 > k1 + i2 - 1) {
                    // Bit 1 of the tile value has to be set for the cell to count as buildable;
                    // any cell without it rejects the whole placement.
                    if ((getTile(i3, l2) & 1) == 0)
                        return false;
                    // While holdMode is on, a grid cell with bit 32 set also blocks placement, on
                    // top of the tile check.
                    if (holdMode && (getGrid(i3, l2) & 32) != 0)
                        return false;
                }
            }
        }
        return true;
    }

    public void addNeighborsToQueue() {
        int i = toIsoTileX(posX, posY);
        int j = toIsoTileY(posX, posY);
        int k = getWidth();
        int l = getHeight();
        // Capacity is the perimeter 2*width + 2*height; corner diagonals are never added.
        SaveManager.resizeObjectList(k * 2 + l * 2);
        for (int i1 = i; i1 < i + k; i1++) {
            int j1 = j - 1;
            // The row above and the row below are each checked against the map height before
            // building an index, so edge units only get in-map neighbours.
            if (j1 >= 0 && j1 < mapHeight()) {
                int l1 = j1 * mapWidth() + i1;
                if (isInMapIndex(l1) && !isFreeIndex(l1))
                    SaveManager.addObject(new Integer(l1));
            }
            int k1 = j + l;
            if (k1 >= 0 && k1 < mapHeight()) {
                int i2 = k1 * mapWidth() + i1;
                if (isInMapIndex(i2) && !isFreeIndex(i2))
                    SaveManager.addObject(new Integer(i2));
            }
        }

        for (int j2 = j; j2 < j + l; j2++) {
            int l2 = i - 1;
            if (l2 >= 0 && l2 < mapWidth()) {
                int j3 = j2 * mapWidth() + l2;
                if (isInMapIndex(j3) && !isFreeIndex(j3))
                    SaveManager.addObject(new Integer(j3));
            }
            int i4 = i + k;
            if (i4 >= 0 && i4 < mapWidth()) {
                int k4 = j2 * mapWidth() + i4;
                if (isInMapIndex(k4) && !isFreeIndex(k4))
                    SaveManager.addObject(new Integer(k4));
            }
        }

    }

    public boolean containsTile(int i, int j) {
        int k = toIsoTileX(posX, posY);
        int l = toIsoTileY(posX, posY);
        int i1 = getWidth();
        int j1 = getHeight();
        if (i >= k && i < k + i1 && j >= l && j < l + j1)
            return true;
        else
            return false;
    }

    public void maybeShootProjectile(int i) {
        // With effectChanceOffset at 0, a random value below 70 returns early, so about 30% of
        // calls pass.
        if (SaveManager.randomRange(0, 100) < 70 + World.effectChanceOffset)
            return;
        int j = -1;
        int k = -1;
        // Uses integer percent of current price over build time; only units at 20% or less go on.
        // A zero build time here would throw.
        int l = getPrice() * 100 / computeBuildTime();
        if (l > 20)
            return;
        if (i == 0) {
            j = 23;
            k = SaveManager.randomRange(4, 7);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(17);
        } else
        if (i == 1) {
            j = 22;
            k = SaveManager.randomRange(4, 7);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(19);
        }
        // Any mode other than 0 or 1 leaves j and k at -1 and returns here.
        if (j < 0 || k < 0)
            return;
        int i1 = tilePixelWidth();
        int j1 = tilePixelHeight();
        int k1 = 0;
        int l1 = 0;
        if (isSpawnKind()) {
            k1 = -5120;
            l1 = -17920;
        }
        k1 = Balance.scalePercent(k1);
        l1 = Balance.scalePercent(l1);
        int i2 = posX + getWidth() * i1 + k1;
        int j2 = posY + (getHeight() - 2) * j1 + l1;
        Unit lw = createSprite(i2, j2, j, k);
        int k2 = i2 + Balance.scalePercent(SaveManager.randomRange(-13312, 13312));
        int l2 = j2 + Balance.scalePercent(SaveManager.randomRange(-4608, 4608));
        // midpoint of the arc, lifted above the higher of both ends
        int i3 = i2 + k2 >> 1;
        // Screen y grows downward, so the smaller y is the higher end; the lift from
        // scalePercent(-29952) is applied from there.
        int j3 = j2 > l2 ? l2 : j2;
        // stats[2..8] hold the arc: a value reset to 0, start (3,4), control point (5,6) and end
        // (7,8).
        lw.stats[2] = 0;
        lw.stats[3] = i2;
        lw.stats[4] = j2;
        lw.stats[5] = i3;
        l1 = Balance.scalePercent(-29952);
        lw.stats[6] = j3 + l1;
        lw.stats[7] = k2;
        lw.stats[8] = l2;
        lw.setPriority(1);
    }

    public void applyDamage(int i, int j) {
        if (isSpecialState())
            return;
        int k = getPrice();
        setPrice(k - i);
        setTimer(11, 3000);
        // k is the price before damage; while it was positive the unit stays alive and only shows
        // a damage effect.
        if (k > 0) {
            if (j == 0) {
                setPaused(true);
                updateFollowers(this);
            }
            // The effect starts once the old price is at or below 20% of build time, or on any hit
            // of type 1 against a non-tower unit.
            if (k <= computeBuildTime() * 20 / 100 || j == 1 && !isTowerKind()) {
                // The effect frame is chosen by footprint width: 1, 2, 3, then everything wider.
                int l = getWidth();
                if (l <= 1)
                    activeEffect = selectFrame(0, activeEffect);
                else
                if (l <= 2)
                    activeEffect = selectFrame(1, activeEffect);
                else
                if (l <= 3)
                    activeEffect = selectFrame(2, activeEffect);
                else
                    activeEffect = selectFrame(3, activeEffect);
            }
        } else
        if (!isSpecialState())
            setState3(6);
        if (GameMode.isMissionMap() && Game.levelIndex <= 4) {
            if (stats[0] == 8) {
                PlayerStats.addProgress(4);
                // The mission map's row is the current map - 1 (map 1, row 0); column 2 holds the
                // progress target and column 3 the spent target.
                int i1 = Game.defaultTable[Game.currentMap - 1][2];
                if (Game.progress < i1)
                    maybeShootProjectile(0);
            } else
            if (stats[0] == 7) {
                PlayerStats.addSpentB(4);
                int j1 = Game.defaultTable[Game.currentMap - 1][3];
                if (Game.spent < j1)
                    ;
            }
        } else {
            int k1 = 0;
            if (isMountedKind() || isFootKind() || isRepairKind() || isTollKind()) {
                int l1 = -1;
                int i2 = -1;
                if (isFootKind() || isRepairKind()) {
                    l1 = 22;
                    i2 = 24;
                } else
                if (isMountedKind() || isTollKind()) {
                    l1 = 23;
                    i2 = 25;
                }
                // An empty or negative pool is reset to zero and ends the call, so the spawn-kind
                // drain below is skipped as well.
                if (stats[l1] <= 0) {
                    stats[l1] = 0;
                    return;
                }
                int k2 = stats[i2];
                // Drain scales with damage as a share of build time, plus k2/1000+1 as a floor.
                // Example: k2=5000, i=50, build time 1000 gives 5000*50/1000 + 6 = 256.
                int i3 = k2 * (i * 1000 / computeBuildTime()) / 1000 + (k2 / 1000 + 1);
                if (i3 < 1)
                    i3 = 1;
                // The drain is capped so the pool in stats[l1] never goes below zero.
                if (i3 > stats[l1])
                    i3 = stats[l1];
                if (isMountedKind() || isTollKind()) {
                    PlayerStats.addSpentB(i3);
                    maybeShootProjectile(1);
                } else
                if (isFootKind() || isRepairKind()) {
                    PlayerStats.addProgress(i3);
                    maybeShootProjectile(0);
                }
                stats[l1] -= i3;
                syncFacing();
            }
            if (isSpawnKind()) {
                int j2 = stats[25];
                int j3 = stats[24];
                // Same scaling as above but at 1/10000 precision, with the floor term j2/10000+1.
                int k3 = j2 * (i * 10000 / computeBuildTime()) / 10000;
                int l3 = j3 * (i * 10000 / computeBuildTime()) / 10000;
                k3 += j2 / 10000 + 1;
                l3 += j3 / 10000 + 1;
                if (k3 < 1)
                    k3 = 1;
                if (l3 < 1)
                    l3 = 1;
                if (stats[23] > 0) {
                    if (k3 > stats[23])
                        k3 = stats[23];
                    PlayerStats.addSpentB(k3);
                    maybeShootProjectile(1);
                    stats[23] -= k3;
                } else {
                    stats[23] = 0;
                }
                if (stats[22] > 0) {
                    if (l3 > stats[22])
                        l3 = stats[22];
                    PlayerStats.addProgress(l3);
                    stats[22] -= l3;
                    maybeShootProjectile(0);
                } else {
                    stats[22] = 0;
                }
            }
        }
    }

    public void tickCooldown() {
        if (stats[11] > 0)
            stats[11] -= Timing.frameTime;
    }

    public static void collectRangeTiles(int i, int j, int k) {
        collectBorderTiles(i, j, k, 1);
    }

    public static void collectBorderTiles(int i, int j, int k, int l) {
        // Capacity covers the four edge strips of depth l plus four l-by-l corners. Example: 3x3
        // area with l=1 gives 12+4=16 slots.
        SaveManager.resizeObjectList((j * 2 + k * 2) * l + 4 * l * l);
        int i1 = i % mapWidth();
        int j1 = i / mapWidth();
        // The top and bottom strips run along the width of the area; the left and right strips
        // that follow run along its height.
        for (int k1 = i1; k1 < i1 + j; k1++) {
            // Each strip is added only when the neighbouring row or column lies inside the map.
            // isInMapIndex also filters each index.
            if (j1 - 1 >= 0) {
                for (int i2 = 1; i2 <= l; i2++) {
                    int l2 = (j1 - i2) * mapWidth() + k1;
                    if (!isInMapIndex(l2))
                        continue;
                    SaveManager.addObject(new Integer(l2));
                }

            }
            if (j1 + k <= mapHeight() - 1) {
                for (int k2 = 1; k2 <= l; k2++) {
                    int i3 = (j1 + k + (k2 - 1)) * mapWidth() + k1;
                    if (!isInMapIndex(i3))
                        continue;
                    SaveManager.addObject(new Integer(i3));
                }

            }
        }

        for (int l1 = j1; l1 < j1 + k; l1++) {
            if (i1 - 1 >= 0) {
                for (int j2 = 1; j2 <= l; j2++) {
                    int j3 = l1 * mapWidth() + (i1 - j2);
                    if (!isInMapIndex(j3))
                        continue;
                    SaveManager.addObject(new Integer(j3));
                }

            }
            if (i1 + j <= mapWidth() - 1) {
                for (int k3 = 1; k3 <= l; k3++) {
                    int l3 = l1 * mapWidth() + (i1 + j + (k3 - 1));
                    if (!isInMapIndex(l3))
                        continue;
                    SaveManager.addObject(new Integer(l3));
                }

            }
        }

        // corner blocks of size l x l
        if (i1 - 1 >= 0 && j1 - 1 >= 0) {
            for (int i2 = 0; i2 < l * l; i2++) {
                // i2 % l steps up the rows and i2 / l steps left along the columns, so the loop
                // fills the l-by-l block above and to the left of the area.
                int k4 = (j1 - (i2 % l + 1)) * mapWidth() + i1 - (i2 / l + 1);
                if (!isInMapIndex(k4))
                    continue;
                SaveManager.addObject(new Integer(k4));
            }

        }
        if (i1 + j <= mapWidth() - 1 && j1 - 1 >= 0) {
            for (int j2 = 0; j2 < l * l; j2++) {
                int l4 = (j1 - (j2 % l + 1)) * mapWidth() + i1 + j + j2 / l;
                if (!isInMapIndex(l4))
                    continue;
                SaveManager.addObject(new Integer(l4));
            }

        }
        if (i1 - 1 >= 0 && j1 + k <= mapHeight() - 1) {
            for (int k2 = 0; k2 < l * l; k2++) {
                int i5 = (j1 + k + k2 % l) * mapWidth() + i1 - (k2 / l + 1);
                if (!isInMapIndex(i5))
                    continue;
                SaveManager.addObject(new Integer(i5));
            }

        }
        if (i1 + j <= mapWidth() - 1 && j1 + k <= mapHeight() - 1) {
            for (int l2 = 0; l2 < l * l; l2++) {
                int j5 = (j1 + k + l2 % l) * mapWidth() + i1 + j + l2 / l;
                if (!isInMapIndex(j5))
                    continue;
                SaveManager.addObject(new Integer(j5));
            }

        }
    }

    public static boolean tryMoveTo(Unit lw) {
        if (lw == null)
            return false;
        int i = World.cursorX;
        int j = World.cursorY;
        int k = fromTileX(i);
        int l = fromTileY(j);
        int i1 = toIsoTileX(k, l);
        int j1 = toIsoTileY(k, l);
        if (lw.canOccupy(k, l)) {
            lw.posX = k;
            lw.posY = l;
            lw.snapToTile();
            return true;
        }
        int k1 = -1;
        // search growing rings around the cursor for a free spot
        for (int l1 = 0; l1 < 5; l1++) {
            int i2 = i1 - l1 - 1;
            int j2 = j1 - l1 - 1;
            int k2 = i2;
            int l2 = j2;
            // Ring l1 is a (3+2*l1)-square whose origin lies l1+1 tiles above and left of the
            // cursor tile, so only its border is collected. Rings grow from 3x3 up to 11x11.
            collectRangeTiles(k2 + l2 * mapWidth(), 3 + 2 * l1, 3 + 2 * l1);
            // World.objectList holds the indices that collectRangeTiles just added; the first free
            // one wins.
            for (int i3 = 0; i3 < SaveManager.getObjectCount(); i3++) {
                int j3 = ((Integer)World.objectList[i3]).intValue();
                if (lw.canMoveToIndex(j3)) {
                    k1 = j3;
                    break;
                }
            }

            if (k1 != -1)
                break;
        }

        if (k1 != -1) {
            lw.posX = indexToPixelX(k1);
            lw.posY = indexToPixelY(k1);
            lw.snapToTile();
            int l3 = tileWidth();
            int k4 = tileHeight();
            // round fixed-point coordinates to whole units
            int i4 = lw.posX;
            // Adding half of 2^threadPoolSize before the shift rounds to nearest instead of
            // truncating.
            i4 = i4 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
            i4 += lw.getWidth() * l3;
            int l4 = lw.posY;
            l4 = l4 + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize;
            Core.scrollCameraTo(i4, l4, true);
            return true;
        } else {
            lw.posX = k;
            lw.posY = l;
            lw.snapToTile();
            return true;
        }
    }

    public int getRange() {
        if (isSpawnKind())
            return 10;
        if (isWallKind())
            return 1;
        int i = stats[0];
        int j = ItemCatalog.getItemType(i);
        int k = ItemCatalog.findSlotValue(i);
        return Balance.getUnlockLevel(j, k, 9);
    }

    public int getSpriteIndex2() {
        // The level is clamped to 1..range, so the frame index never goes past the last level's
        // block.
        int i = SaveManager.clamp(getLevel(), 1, getRange());
        if (isMountedKind() || isFootKind()) {
            int j = getYieldFor(-1);
            int l = 0;
            if (j > 0)
                l = getAssignedCount(-1) * 100 / j / 25;
            return (i - 1) * 4 + SaveManager.clamp(l, 0, 3);
        }
        if (isAlarmKind()) {
            if (GameMode.isGameplayActive()) {
                if (isAlertHigh())
                    return getFrameHigh();
                else
                    return getFrameMid();
            }
            if (isAlertHigh())
                return getFrameLow();
            else
                return getFrameIdle();
        }
        if (isTowerKind()) {
            if (isTowerRangeA())
                return getFrameNorth();
            if (isTowerRangeB())
                return getFrameWest();
            else
                return getFrameFront();
        }
        if (hasVariants())
            return (i - 1) * 8 + getBonus();
        else
            return i - 1;
    }

    public void onIdle2() {
        drawSelectionMarker();
        if (isTowerKind() || isAlarmKind())
            return;
        setFlag4096(false);
        if (!isWallKind()) {
                int i = getHeight();
                bindSprite(21, LookupTables.pairTable[i - 1][0], 1);
                activeEffect = selectFrame(4, activeEffect);
                // Tutorial step 14 shows screen 20 once after a 500 ms pause on the calling
                // thread. The slot check stops it from opening twice.
                if (!ScreenManager.isSlotActive(20) && World.stage == 14) {
                    try {
                        Thread.sleep(500L);
                    }
                    catch(Exception exception1) { }
                    ScreenManager.showScreen(20);
                }
            }
        // The action timer starts only if it is not already running, so repeated idles do not
        // restart it.
        if (lastActionTime == 0L)
            lastActionTime = Clock.getGameTime();
        if (isFactoryKind())
            setChildrenVisible(true);
    }

    public void onMoveStart() {
        int i = getHeight();
        int j = getElapsedSeconds();
        int k = getActionDuration();
        if (!isWallKind() && isSpriteReady()) {
            setSpriteFrame(LookupTables.pairTable[i - 1][1], 1);
            return;
        }
    }

    public void finishTurn() {
        if (!isAlarmKind() && !isTowerKind() && !isDefeated())
            PlayerStats.addRank(1);
        if (isWallKind()) {
            ScreenManager.showScreen(11);
            setState3(6);
            if (selectedUnit == this)
                selectedUnit = null;
            if (World.pendingAction != 199)
                ItemCatalog.saveSlotAction(false);
        } else {
            if (!isDefeated()) {
                setLevel(getLevel() + 1);
                onTurnEnd();
                int i = Balance.getCost(this);
                Balance.addProgress(i);
                if (hasState(1)) {
                    if (isWorkerKind() || isRepairKind()) {
                        if (isWorkerKind())
                            LevelLoader.addSlotValue(3, 1);
                        else
                        if (isRepairKind())
                            LevelLoader.addSlotValue(2, 1);
                    }
                } else
                if (hasState(2))
                    if (isSpawnKind())
                        LevelLoader.addSlotValue(4, 1);
                    else
                    if (isWorkerKind()) {
                        int l = LevelLoader.getSlotValue2(6, 1);
                        if (getLevel() > l)
                            LevelLoader.setSlotValue2(6, getLevel());
                    }
            }
            // Price goes back to full build time once a turn has finished.
            setPrice(computeBuildTime());
            int j = getSpriteIndex2();
            bindSprite(stats[0], j, -1);
            clearFrames();
            // Its new look: the whole map is drawn again, as for a move.
            GameScreens.requestCameraSnap();
            // Toll and repair kinds restart their timer straight away; others stop it at 0.
            if (isTollKind() || isRepairKind())
                lastActionTime = Clock.getGameTime();
            else
                lastActionTime = 0L;
            if (isFlag64Set()) {
                if (state == 2 || state == 1)
                    ItemCatalog.saveSlotAction(true);
                setFlag(16384);
            } else {
                setFlag8192(true);
            }
            setSelectMode(true);
            if (isTowerKind() || isAlarmKind()) {
                if (state == 2)
                    activeEffect = selectFrame(7, activeEffect);
            } else {
                activeEffect = selectFrame(7, activeEffect);
            }
            World.needsSave = true;
            setState3(4);
            refreshFacing();
            updateFlag1024();
            // Flag 4096 is set only if it is not already set.
            if ((flags & 0x1000) == 0)
                setFlag(4096);
            if (isFactoryKind())
                setChildrenVisible(false);
            GameMode.saveLevelInfo();
        }
        if (!isWallKind()) {
            ScreenManager.releaseSlot(20);
            if (SaveManager.matchesMask(bounds))
                ScreenManager.showScreen(21);
        }
    }

    public void onCancelAction() {
        World.needsSave = true;
        PlayerStats.addRank(1);
        if (state == 2 || isWallKind()) {
            int i = getSpriteIndex2();
            bindSprite(stats[0], i, -1);
            if (isTollKind() || isRepairKind())
                lastActionTime = Clock.getGameTime();
            else
                lastActionTime = 0L;
            setState3(4);
            if (!isFlag64Set())
                setFlag8192(true);
            updateFlag1024();
            if (isFactoryKind())
                setChildrenVisible(false);
        } else {
            unlink();
            setFlag(65536);
            selectedUnit = null;
            ItemCatalog.saveSlotAction(false);
            drawTile(posX, posY, 1);
            ScreenManager.requestCameraSnap();
        }
        clearFrames();
        GameMode.saveLevelInfo();
        if (!isWallKind()) {
            ScreenManager.releaseSlot(20);
        }
    }

    public void onTurnEnd() {
    }

    public boolean isActive2() {
        return state == 1 || state == 2 || state == 3;
    }

    public boolean hasState(int i) {
        return state == i;
    }

    public boolean isDefeated() {
        return state == 3;
    }

    public int getElapsedSeconds() {
        return (int)((Clock.getGameTime() - lastActionTime) / 1000L);
    }

    public int getActionDuration() {
        int i = stats[0];
        int j = getLevel();
        if (i == 5)
            return UpgradeTable.getCostTable(3, j);
        if (isWallKind())
            return ItemCatalog.getItemField(ItemCatalog.findItemSlot(i), 1);
        int l = ItemCatalog.getItemType(i);
        int k1 = ItemCatalog.findSlotValue(i);
        return UpgradeTable.getTableEntry(l, k1, UpgradeTable.mapUpgradeIndex(l, 9), j);
    }

    public void updateTurn() {
        clearFlag(1024);
        if (isDefeated()) {
            stepCountdown();
            // While stats[26] counts down, a defeated unit waits; after that it returns to
            // idleState 1 or 2, or finishes the turn.
            if (stats[26] > 0)
                return;
            if (idleState == 1 || idleState == 2)
                setState3(idleState);
            else
                finishTurn();
        } else {
            int i = getElapsedSeconds();
            int j = getActionDuration();
            // A turn ends once elapsed whole seconds reach the action duration. Example: timer
            // started 12500 ms ago with duration 12 finishes.
            if (i >= j)
                finishTurn();
            else
                onMoveStart();
        }
    }

    public void setChildrenVisible(boolean visible) {
        for (Unit lw = lists[1]; lw != null; lw = lw.nextUnit) {
            // Only type-4 units in lists[1] that point at this unit as target get toggled.
            if (lw.type == 4 && lw.target == this) {
                if (visible)
                    lw.setEnabled(true);
                else
                    lw.setEnabled(false);
            }
        }
    }

    public static Unit findLeastDelayUnit() {
        Unit lw = null;
        // Starts at Integer.MAX_VALUE, so any factory found replaces it; null is returned when
        // lists[1] has no type-3 factory.
        int i = 0x7fffffff;
        for (Unit lw1 = lists[1]; lw1 != null; lw1 = lw1.nextUnit) {
            if (lw1.type != 3)
                continue;
            if (!lw1.isFactoryKind())
                continue;
            int k = lw1.getPriority();
            if (k < i) {
                lw = lw1;
                i = k;
            }
        }

        return lw;
    }

    public void addPriority(int i) {
        stats[29] += i;
        // Priority is kept at zero or above.
        if (stats[29] < 0)
            stats[29] = 0;
    }

    public int getPriority() {
        return stats[29];
    }

    public void updateAfterMove() {
        if (isGuarded())
            return;
        if (!isLocked())
            drawSelectionMarker();
        if (isTrapKind()) {
            setPriority(-1);
            if (!GameMode.isGameplayActive())
                setEnabled(true);
        }
        if (isAlarmKind()) {
            if (GameMode.isGameplayActive())
                setAlerted(true);
            else
                setAlerted(false);
        }
        if (!GameMode.isGameplayActive() && hasTimerB())
            canAttackFlag = sumCounts() > 0;
        setState3(4);
        setPrice(computeBuildTime());
        setFlag8192(true);
        if (GameMode.isGameplayActive())
            refreshFacing();
    }

    public void finishRound() {
        if (isDefeatedFlag())
            return;
        tickProduction(false);
        updateNavTarget();
        updateAi();
        endRound();
    }

    public boolean isReadyToAttack() {
        if (GameMode.isGameplayActive())
            return false;
        if (!isMobile() && !isTrapKind())
            return false;
        if (hasTimerB())
            return canAttackFlag;
        // This cooldown only counts down while gameplay is not active. Each call subtracts one
        // frame delta, so calling it also uses up time.
        stats[12] -= Timing.frameTime;
        if (stats[12] > 0)
            return false;
        else
            return true;
    }

    public boolean isInAttackRange() {
        if (!isValidTarget(target))
            return false;
        int i = getScreenX();
        int j = getScreenY();
        int k = getSightRange();
        int l = getSightWidth();
        int i1 = World.calcTileDistance(i, j, target.posX, target.posY);
        // The target has to lie in the band from sight range to sight width inclusive; a target
        // closer than the sight range is out of reach.
        if (i1 >= k && i1 <= l)
            return true;
        else
            return false;
    }

	Unit backupTarget;
	static int liveCount;
	public static Unit[] ownUnits = new Unit[10];
	public static Unit[] allUnits = new Unit[110];
	public static Unit[] effects = new Unit[60];
	public static boolean enabled = false;

	public void updateAi()
	{
		if (!this.canAct())
		{
			return;
		}
		// Teams take turns: one parity of team updates on odd frames, the other on even frames.
		if (this.team % 2 != 0 && Graphics2.frameCounter % 2 != 0)
		{
			return;
		}
		if (this.team % 2 == 0 && Graphics2.frameCounter % 2 == 0)
		{
			return;
		}
		if (this.isTrapKind())
		{
			this.updateArea(0);
			for (int i = 0; i < allUnits.length; i++) {

				Unit other = allUnits[i];
				// Only one matching enemy is taken per update; the loop stops at the first whose
				// area matches.
				if (other == null || other.type != 4 || !other.isActive() || other.isPlayerSide() || other.isAtMaxCount()) {
					continue;
				}
				other.updateArea(1);
				if (SaveManager.arraysEqual(this.areaA, other.areaB)) {
					this.setTarget(other);
					this.setFlag4(false);
					break;
				}
			}
		}
		else if (!this.isInAttackRange())
		{
			this.target = null;
			int nearest = Integer.MAX_VALUE;
			int sightMin = this.getSightRange();
			int sightMax = this.getSightWidth();
			int screenX = this.getScreenX();
			int screenY = this.getScreenY();
			for (int j = 0; j < allUnits.length; j++)
			{
				Unit other = allUnits[j];
				if (other == null || other.type != 4 || !other.isActive() || other.isPlayerSide())
					continue;
				int dist = MainGameCanvas.calcTileDistance(screenX, screenY, other.posX, other.posY);
				// Ties go to the later unit in the list, because the check uses <=.
				if (dist >= sightMin && dist <= sightMax && dist <= nearest)
				{
					nearest = dist;
					this.setTarget(other);
				}
			}
		}
		if (isValidTarget(this.target))
		{
			if (this.isScoutKind())
			{
				this.fireVolley();
			}
			else
			{
				if (this.isHunterKind() && this.getLevel() >= 3 && !this.hasCharge() && SaveManager.randomRange(0, 100) < 20)
				{
					this.stats[15] = 3;
				}
				this.setState3(5);
			}
		}
		else
		{
			this.target = null;
		}
	}

	public int getFrame2()
	{
		if (this.isMountedKind())
		{
			this.setFacing(directionOf(this.target.posX - this.getScreenX(), this.target.posY - this.getScreenY()));
			// The frame index packs range, level and bonus. For example range 2, level 3 and bonus
			// 1 gives 18 + 16 + 1 = 35. This needs a non-null target.
			return this.getRange() * 8 + this.getRange() + (this.getLevel() - 1) * 8 + this.getBonus();
		}
		if (this.isTrapKind())
			return this.getSpriteX() + 1;
		return this.getRange() * 2 + this.getLevel() - 1;
	}

	public int sumCounts()
	{
		int total = 0;
		if (GameFlowController.isTransitioning())
		{
			for (int j = 0; j < 8; j++) {
				total += BattleTownLogic.getUnitCount(j);
			}
		}
		else if (GameFlowController.isInLevelRange())
		{
			for (int j = 0; j < 8; j++)
			{
				total += BattleTownLogic.getTableLookup(j, 0);
			}
		}
		return total;
	}

	public void fireVolley() {
		if ((GameFlowController.isTransitioning()) && (MainGameCanvas.volleySpawned)) {
			return;
		}
		int posXLocal = this.posX;
		int posYLocal = this.posY;
		clearTargetCell();
		int objectCount = SaveManager.getObjectCount();
		if (objectCount > 0) {
			// randomRange is used inclusive here, so this picks a slot from 0 to objectCount - 1.
			int slot = SaveManager.randomRange(0, objectCount - 1);
			int intValue = (Integer) Game.objectList[slot];
			posXLocal = indexToPixelX(intValue) + tilePixelWidth();
			posYLocal = indexToPixelY(intValue);
		}
		for (int i = 0; i < 8; i++) {
			int count;
			if (GameFlowController.isTransitioning()) {
				count = BattleTownLogic.getUnitCount(i);
				// While transitioning, the volley spawns only once, until volleySpawned is cleared
				// elsewhere.
				MainGameCanvas.volleySpawned = true;
			} else {
				count = BattleTownLogic.getTableLookup(i, 0);
			}
			for (int k = 0; k < count; k++) {
				spawnUnit(posXLocal, posYLocal, i, 0);
			}
		}
		setPaused(true);
		updateFollowers(this);
		canAttackFlag = false;
	}

	public void launchSpread()
	{
		this.updateArea(2);
		this.target.updateArea(0);
		if (!SaveManager.isEmptyRect(this.areaC) && !SaveManager.isEmptyRect(this.target.areaA) && this.stats[13] == 0)
		{
			this.stats[13] = 1;
			int startX = this.areaC[0];
			int startY = this.areaC[1];
			int endX = rectCenterX(this.target.areaA);
			int endY = rectCenterY(this.target.areaA);
			int angle = Graphics2.angleOf(endX - startX, endY - startY);
			int dist = MainGameCanvas.calcTileDistance(startX, startY, endX, endY);
			int step = 12;
			// Ten shots fan out 12 angle units apart, starting 64 units before the aim angle, so
			// they span from -64 to +44 around it.
			int baseAngle = angle - 64;
			for (int n = 0; n < 10; n++)
			{
				int shotAngle = baseAngle + step * n;
				int bx = startX + Graphics2.cos(shotAngle) * dist;
				int by = startY + Graphics2.sin(shotAngle) * dist;
				boolean masked = SaveManager.matchesMask(this.bounds);
				Unit unit = launch(startX, startY, bx, by, pickAttackType(), masked);
				unit.setMirrored(false);
				unit.setOwnerId(this.team);
				unit.setTypeCode(this.type, this.stats[0], this.getLevel());
				unit.setPower(this.getAttackRange());
			}
			// Resets the shot counter that updateAttack uses to trigger the spread after 4 shots.
			this.stats[14] = 0;
		}
	}

	public void scanTargets()
	{
		Unit unit = lists[1];
		if (this.isTrapB())
		{
			this.updateArea(0);
			for (; unit != null; unit = unit.nextUnit)
			{
				if (unit.type == 4 && !unit.isPlayerSide() && unit.isActive())
				{
					unit.updateArea(1);
					if (SaveManager.arraysEqual(unit.areaB, this.areaA))
						this.attackTarget(unit, this.getAttackRange(), -1);
				}
			}
		}
		if (this.isSpritePlaced())
		{
			if (this.isTrapA())
			{
				int size = 8;
				Unit spawned = Unit.createSprite(this.getScreenX(), this.getScreenY(), 32, size);
				spawned.setSpriteFrames(size, 1);
				spawned.setSpeed(this.getAttackRange());
			}
			this.unlink();
		}
	}

	public int pickAttackType()
	{
		int attackType;
		if (this.isHeadquarters() || this.isMinerKind() || this.isHunterKind())
		{
			attackType = 2;
		}
		else if (this.isFarmerKind())
		{
			attackType = 6;
		}
		else
		{
			attackType = 7;
		}
		// The level overrides are checked in order, so only the first matching kind changes the
		// type.
		if (this.isHeadquarters() && this.getLevel() >= 10)
		{
			attackType = 2;
		}
		else if (this.isFarmerKind() && this.getLevel() >= 9)
		{
			attackType = 7;
		}
		else if (this.isMinerKind() && this.getLevel() >= 5)
		{
			attackType = 2;
		}
		return attackType;
	}

	public void updateAttack()
	{
		if (this.target != null)
		{
			int mode = 0;
			// Headquarters at level 5 or above fire a spread on every fifth attack, once stats[14]
			// reaches 4.
			if (this.isHeadquarters() && this.getLevel() >= 5 && this.stats[14] >= 4)
				mode = 1;
			if (mode != 0)
			{
				this.launchSpread();
			}
			else
			{
				this.updateArea(2);
				this.target.updateArea(0);
				// stats[13] blocks a second launch until the sprite finishes, at which point it is
				// reset below.
				if (!SaveManager.isEmptyRect(this.areaC) && !SaveManager.isEmptyRect(this.target.areaA) && this.stats[13] == 0)
				{
					this.stats[14]++;
					this.stats[13] = 1;
					Unit unit = launch(this.areaC[0], this.areaC[1], rectCenterX(this.target.areaA), rectCenterY(this.target.areaA), this.pickAttackType(), SaveManager.matchesMask(this.bounds));
					unit.setTarget(this.target);
					unit.setMirrored(false);
					unit.setOwnerId(this.team);
					unit.setTypeCode(this.type, this.stats[0], this.getLevel());
					unit.setPower(this.getAttackRange());
				}
			}
		}
		if (this.isSpritePlaced())
		{
			this.stats[15]--;
			this.stats[13] = 0;
			this.setState3(4);
			this.stats[12] = this.getDefenceRange();
		}
	}

	public void updateAction() {
		if (this.isTrapKind())
			scanTargets();
		else
			updateAttack();
	}

	public int getSpriteIndex()
	{
		if (this.isFootKind() || this.isCavalryKind())
		{
			return this.getRange() * 4 + this.getLevel() - 1;
		}
		if (this.isMountedKind())
		{
			return this.getRange() * 8 + this.getLevel() - 1;
		}
		if (this.isWallKind())
		{
			return this.getSpriteX() + 1;
		}
		if (this.isTowerKind())
		{
			if (this.isTowerRangeA())
			{
				return this.getFrameEast();
			}
			if (this.isTowerRangeB())
			{
				return this.getFrameSouth();
			}
			return this.getFrameBack();
		}
		if (this.isAlarmKind())
		{
			if (this.isAlertHigh())
				return this.getFrameMax();
			return this.getFrameAlt();
		}
		return this.getRange() + this.getLevel() - 1;
	}

	public boolean isMovable() { return true; }

	public boolean isSpecialState()
	{
		return this.state == 6 || this.state == 7;
	}

	public void updateDying()
	{
		if (this.isMovable())
		{
			if (this.isSpritePlaced())
				this.setState3(7);
		}
		else
		{
			this.setState3(7);
		}
	}

	public void onIdle() {}

	public void render()
	{
		if (!MainGameCanvas.hideUnits || MainGameCanvas.forceDrawUnits) {
			if (this.isFactoryKind() && this.isFlag512Set())
				this.setHidden(false);
			Unit.updateCursorFor(this);
			if ((this.flags & 0x20000) != 0 && !GameFlowController.isGameplayActive())
			{
				// The rounding shift converts fixed-point bounds to pixels, rounding to nearest:
				// adding half of 1 << threadPoolSize before shifting right. With threadPoolSize 8,
				// a width of 384 becomes (384 + 128) >> 8 = 2. The clip height is then cut to
				// three quarters.
				Graphics2.setClip(this.toTileX(this.bounds[0]), this.toTileY(this.bounds[1]), rectWidth(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize, (rectHeight(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) * 3 / 4);
			}
			this.updateSprite();
			// The clip set above must be reset under the same condition, after updateSprite, or
			// later drawing stays clipped.
			if ((this.flags & 0x20000) != 0 && !GameFlowController.isGameplayActive()) {
				ShopScreen.saveTimestamps();
			}
			this.drawAttachments();
			this.drawTimerBar();
			this.drawCountdown();
			this.drawRatioLabel();
			this.drawHealthBar();
		}
	}

	public void setState3(int newState)
	{
		this.prevState = this.state;
		this.state = newState;
		switch (newState) {
			case 1:
			case 2:
			case 3:
				this.onIdle2();
				break;
			case 4:
				if (this.isTollKind() || this.isRepairKind()) {
					this.tickProduction(true);
				}
				if (this.isMobile()) {
					this.setSpriteFrame(this.getSpriteIndex2(), -1);
				}
				break;
			case 5:
				this.setSpriteFrame(this.getFrame2(), 1);
				break;
			case 6:
				if (this.isMovable()) {
					this.clearFrames();
					this.activeEffect = this.selectFrame(4, this.activeEffect);
					if (MainGameCanvas.effectLevel < 12)
					{
						this.setFlag4096(false);
					}
					else
					{
						Sprite2.invalidateRect(0, (this.bounds[0] + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - 15, (this.bounds[1] + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - 15, (rectWidth(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) + 30, (rectHeight(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) + 30);
						this.removeReferences(this);
						this.addFlags(12288);
					}
					this.setSpriteFrame(this.getSpriteIndex(), 1);
					if (this.isWallKind())
					{
						this.dropLoot();
					}
					if (SaveManager.matchesMask(this.bounds))
					{
						GameScreens.showScreen(11);
					}
					this.refreshFacing();
				}
				spawnDeathEffect(this.posX, this.posY, 1);
				break;
			case 7:
				if (!this.isTowerKind() && !this.isAlarmKind()) {
					if (!GameFlowController.isGameplayActive() && !this.isTrapKind() && !this.isWallKind()) {
						// Only counted units, meaning not trap or wall kinds and not towers or
						// alarms, lower liveCount outside gameplay.
						Unit.unitCount--;
						GameLogic.checkUpgradeTriggers(this.isSpawnKind());
					}
				}
				if (this.isMovable() && !this.isWallKind()) {
					this.clearFrames();
					if (this.isMobile()) {
						this.setFlag(2048);
					}
					if (GameFlowController.isGameplayActive()) {
						this.setFlag8192(true);
						this.setFlag4096(true);
					} else {
						this.setFlag(4096);
						// A building destroyed in battle frees its cells: the units walk on to the next one
						this.drawTile(this.posX, this.posY, 1);
						if (GameFlowController.isGameBusy()) {
							MainGameCanvas.unitDied = true;
							Unit.dragging = true;
						}
					}
				} else {
					this.unlink();
					GameScreens.requestCameraSnap();
					GameFlowController.saveLevelInfo();
				}
				this.setPriority(-10);
				if (!GameFlowController.isGameBusy())
				{
					if (!this.isTowerKind() && !this.isAlarmKind()) {
						if (this.isHeadquarters() || this.isMinerKind() || this.isFarmerKind() || this.isHunterKind()) {
							LevelLoader.addSlotValue(9, 1);
						}
					} else {
						LevelLoader.addSlotValue(8, 1);
					}
				}
				this.setVisible(false, false);
		}
	}

	public void update()
	{
		if (MainGameCanvas.updatesFrozen)
		{
			return;
		}
		this.tryAutoMove();
		this.checkDragStart();
		this.checkReleaseMove();
		if (!this.isSpecialState())
		{
			checkHit(this);
		}
		switch (this.state) {
			case 0:
				this.updateAfterMove();
				break;
			case 1:
			case 2:
			case 3:
				this.updateTurn();
				break;
			case 4:
				this.finishRound();
				break;
			case 5:
				this.updateAction();
				break;
			case 6:
				this.updateDying();
				break;
			case 7:
				this.onIdle();
		}
		if (!GameFlowController.isGameplayActive())
		{
			this.tickCooldown();
			this.tickTimerA();
			this.decayTimerB();
		}
		else
		{
			this.updateBonus();
			this.onTurnEnd();
		}
	}

	public static void clearAll()
	{
		for (int i = 0; i < ownUnits.length; i++)
			ownUnits[i] = null;
		for (int i = 0; i < allUnits.length; i++)
			allUnits[i] = null;
	}

	public static void removeFromList(Unit[] units, Unit unit)
	{
		for (int i = 0; i < units.length; i++)
		{
			if (unit == units[i])
			{
				units[i] = null;
				return;
			}
		}
	}

	public static void removeUnit(Unit unit)
	{
		Unit[] units = ownUnits;
		if (!unit.isPlayerSide())
			units = allUnits;
		Unit.removeFromList(units, unit);
	}

	public static void addToList(Unit[] units, Unit unit)
	{
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null)
			{
				units[i] = unit;
				return;
			}
		}
	}

	public static void addUnit(Unit unit)
	{
		Unit[] units = ownUnits;
		if (!unit.isPlayerSide())
			units = allUnits;
		Unit.addToList(units, unit);
	}

	public static void clearEffects()
	{
		for (int i = 0; i < effects.length; i++)
		{
			effects[i] = null;
		}
	}

	public static void addEffect(Unit unit)
	{
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				effects[i] = unit;
				return;
			}
		}
	}

	public static void setPaused(boolean value)
	{
		enabled = value;
	}

	public static boolean isPaused()
	{
		return enabled;
	}

	public int getRallyX()
	{
		if (this.type == 3)
			return this.getWidth();
		return 0;
	}

	public int getRallyY()
	{
		if (this.type == 3)
			return this.getHeight();
		return 0;
	}

	public int getCenterX()
	{
		if (this.type == 3)
			return this.getScreenX();
		return this.posX;
	}

	public int getCenterY()
	{
		if (this.type == 3)
			return this.getScreenY();
		return this.posY;
	}

	public int pathDistance(Unit other)
	{
		// With a null other, this may return 0 early. Otherwise it goes on and dereferences null
		// at other.type.
		if (other == null)
		{
			this.target = null;
			this.updateIdle();
			if (this.isPlayerSide() || GameFlowController.isGameBusy())
			{
				this.setState4(1);
				return 0;
			}
		}
		if (other.type == 3)
			return this.buildingPathDistance(other);
		return MainGameCanvas.calcTileDistance(this.posX, this.posY, other.posX, other.posY);
	}

	public int directDistance(Unit other)
	{
		if (other.type == 3)
			return this.buildingDistance(other);
		return MainGameCanvas.calcTileDistance(this.posX, this.posY, other.posX, other.posY);
	}

	public void attackTarget(Unit other, int i, int i1)
	{
		switch (other.type)
		{
			case 3:
				if (isValidTarget(this) && this.type == 4)
				{
					other.applyDamage(i, 0);
				}
				else
				{
					other.applyDamage(i, 2);
				}
				break;
			case 4:
				other.takeDamage(this, i, i1);
		}
	}

	public static boolean isValidTarget(Unit unit)
	{
		if (unit == null)
			return false;
		if (unit.type == 4)
			return unit.state != 6 && (unit.flags & 0x10000) == 0;
		if (unit.type == 3)
			return !unit.isSpecialState() && (unit.flags & 0x10000) == 0;
		return (unit.flags & 0x10000) == 0;
	}

	public static boolean isAttackable(Unit unit)
	{
		return isValidTarget(unit) && (unit.type == 3 && !unit.isTowerKind() && !unit.isAlarmKind() || unit.type == 4);
	}

	public static Unit spawnWithTarget(int type, int i)
	{
		return spawnAt(type, findById(1, i));
	}

	public static Unit spawnAt(int type, Unit unit)
	{
		return spawnUnit(unit.posX, unit.posY, type, 0);
	}

	public static Unit spawnUnit(int x, int y, int type, int i3)
	{
		int[] values = new int[7];
		values[0] = 4;
		values[1] = nextIndex();
		// Pixel coordinates are converted to the fixed-point grid with round-to-nearest: with
		// threadPoolSize 8, x = 200 gives (200 + 128) >> 8 = 1.
		values[2] = x + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		values[3] = y + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
		// A type with no sprite (-1) is given sprite type 1, but values[6] still records the
		// requested type.
		if (MainGameCanvas.unitTypeSprites[type] != -1)
		{
			values[4] = type;
		}
		else
		{
			values[4] = 1;
		}
		values[6] = type;
		Unit unit = parse(4, values);
		// Only a targetable unit gets its flag and spawn sprite and is registered; an invalid one
		// is still returned to the caller.
		if (isValidTarget(unit))
		{
			if (i3 == 0)
			{
				unit.clearFlag7();
			}
			else
			{
				unit.setFlag7();
				Unit.setPaused(true);
				int size = 24;
				int zero = 0;
				Unit spawned = Unit.createSprite(x, y, size, zero);
				spawned.setSpriteFrames(zero, 1);
				spawned.setPriority(-10);
			}
			// Units are added to ownUnits or allUnits only outside active gameplay.
			if (!GameFlowController.isGameplayActive())
			{
				Unit.addUnit(unit);
			}
		}
		return unit;
	}

	public static void releaseCarrier(int type, boolean flag)
	{
		Unit unit = lists[1];
		Unit found = null;
		for (; unit != null; unit = unit.nextUnit)
		{
			if (unit.type == 4 && unit.getKind() == type && unit.target != null && unit.target.type == 3 && unit.target.isFactoryKind())
			{
				if (found == null)
					found = unit;
				// Units without flag 0x80 are preferred; the first match is used only if no such
				// unit exists.
				if ((unit.flags & 0x80) == 0)
				{
					found = unit;
					break;
				}
			}
		}
		if (found != null)
		{
			if (flag)
				BattleTownLogic.consumeStock(type, -1);
			found.target.addPriority(-1);
			found.unlink();
		}
	}

	public static void releaseFirst(int type)
	{
		Unit.releaseCarrier(type, true);
	}

	public static void spawnInitialUnits()
	{
		if (!GameFlowController.isGameplayActive())
			return;
		for (int i = 0; i < 8; i++) {
			int count = BattleTownLogic.getUnitStock(i);
			for (int j = 0; j < count; j++) {
				Unit unit = Unit.findLeastDelayUnit();
				// Each spawned unit is tied to the building with the least delay, and that
				// building's priority grows by 1, so the load spreads across buildings.
				Unit.spawnAt(i, unit).setTarget(unit);
				unit.addPriority(1);
			}
		}
	}

	public static void promoteCarrier(int type)
	{
		Unit unit = lists[1];
		while (unit != null)
		{
			if (unit.type != 4 || unit.getKind() != type || unit.target == null || unit.target.type != 3 || !unit.target.isScoutKind())
			{
				unit = unit.nextUnit;
				continue;
			}
			BattleTownLogic.addUnitCount(type, -1);
			BattleTownLogic.consumeStock(type, 1);
			unit.setTarget(Unit.findLeastDelayUnit());
			unit.posX = unit.target.posX;
			unit.posY = unit.target.posY;
			unit.onRelocated();
			break;
		}
	}

	public static void retrieveCarrier(int type)
	{
		Unit carrier = Unit.findUnitOfType(9);
		Unit unit = lists[1];
		while (unit != null)
		{
			if (unit.type != 4 || unit.getKind() != type || unit.target == null || unit.target.type != 3 || !unit.target.isFactoryKind())
			{
				unit = unit.nextUnit;
				continue;
			}
			BattleTownLogic.addUnitCount(type, 1);
			BattleTownLogic.consumeStock(type, -1);
			unit.target.addPriority(-1);
			unit.setTarget(carrier);
			unit.posX = carrier.posX;
			unit.posY = carrier.posY;
			unit.onRelocated();
			break;
		}
	}

	public static void scatterUnits()
	{
		if (!GameFlowController.isGameplayActive())
			return;
		Unit carrier = Unit.findUnitOfType(9);
		if (carrier == null)
			return;
		int length = MainGameCanvas.initialUnitCounts.length;
		for (int i = 0; i < length; i++)
		{
			int count = MainGameCanvas.initialUnitCounts[i];
			for (int j = 0; j < count; j++) {
				Unit unit = Unit.spawnAt(i, carrier);
				unit.setTarget(carrier);
				int tileX;
				int tileY;
				do {
					tileX = SaveManager.randomRange(0, mapWidth() - 1);
					tileY = SaveManager.randomRange(0, mapHeight() - 1);
				} while (isFreeTile(tileX, tileY));
				unit.posX = tileToPixelX(tileX, tileY) + Unit.tilePixelWidth();
				unit.posY = tileToPixelY(tileX, tileY);
			}
		}
	}

	public void clearFlag7()
	{
		this.stats[7] = 0;
	}

	public void setFlag7()
	{
		this.stats[7] = 1;
	}

	public void setTargetCell(int x, int y)
	{
		this.stats[10] = x;
		this.stats[11] = y;
	}

	public void resetTarget()
	{
		this.setTargetCell(-1, -1);
		this.stats[19] = 0;
		this.stats[18] = 0;
		this.clearPath();
	}

	public static void updateFollowers(Unit unit)
	{
		for (Unit other = Unit.lists[1]; other != null; other = other.nextUnit) {
			if (other.type == 4 && other.isPlayerSide())
				if (!Unit.isValidTarget(other.target))
				{
					other.setTarget(unit);
					other.resetTarget();
				}
				else if (other.target.type != 3)
				{
					other.setTarget(other.target);
				}
				else if (other.directDistance(other.target) > other.directDistance(unit))
				{
					other.setTarget(unit);
					other.resetTarget();
				}
		}
	}

	public void drawDamageBar()
	{
		if (!GameFlowController.isGameplayActive() && this.getAttribute(17) > 0 && this.state != 6)
		{
			int width = 30;
			int height = 4;
			int offsetY = ScreenFlow.scalePercent(-50);
			int px = this.pixelX;
			int py = this.pixelY;
			this.drawBar(px - width / 2, py + offsetY, width, height, this.getDelay(), this.getDamage());
		}
	}

	public boolean isActive()
	{
		return this.state != 0 && this.state != 6;
	}

	public boolean canBeHit()
	{
		if (this.isKindFour() && this.state == 5)
			return false;
		if (this.state != 6 && this.state != 0)
			return true;
		else
			return false;
	}

	public void setTarget(Unit other)
	{
		// An invalid target is ignored and the current target stays unchanged.
		if (!Unit.isValidTarget(other))
		{
			return;
		}
		// A unit of type 4 resets its path when its old target is invalid or on another team than
		// the new one.
		if (this.type == 4 && (!Unit.isValidTarget(this.target) || this.target.team != other.team))
			this.resetTarget();
		// The old target is kept as a fallback only if it can still be attacked.
		if (Unit.isAttackable(this.target))
			this.backupTarget = this.target;
		else
			this.backupTarget = null;
		this.target = other;
	}

	public void takeDamage(Unit other, int i, int i1)
	{
		if (!this.canBeHit())
		{
			return;
		}
		int delay = this.getDelay();
		// Mode 1 adds to the delay value, capped at getDamage(); for example delay 90, i 20 and
		// damage 100 gives 100. It returns before any retargeting.
		if (i1 == 1) {
			int damage = getDamage();
			int newDelay;
			if (delay + i > damage) {
				newDelay = damage;
			} else {
				newDelay = delay + i;
			}
			this.setDelay(newDelay);
			this.setAttribute(17, 3000);
			return;
		}
		if (this.isSilenced())
		{
			// Silenced units deal 80% of the damage, but at least 1: i = 1 gives 0, which is
			// raised to 1, and i = 10 gives 8.
			i = i * 80 / 100;
			if (i == 0)
				i = 1;
		}
		this.setAttribute(17, 3000);
		this.setDelay(delay - i);
		// A positive delay after the hit means the unit survives and may retaliate; zero or less
		// moves it to state 6.
		if (this.getDelay() > 0) {
			if (Unit.isValidTarget(other) && other.type == 4 && !other.isKindFive() && !sameSide(other, this))
			{
				if (this.isKindZero() || this.isKindOne() || this.isKindTwo() || this.isKindSix() || this.isKindSeven())
				{
					if (!Unit.isValidTarget(this.target) || this.target.type != 4 || sameSide(this, this.target))
					{
						this.setTarget(other);
						this.resetTarget();
						this.setState4(5);
					}
				}
				else if (this.isKindFive() && this.state == 1 && (!Unit.isValidTarget(this.target) || this.target.isStopped()))
				{
					int angle = Graphics2.angleOf(this.posX - other.posX, this.posY - other.posY);
					// Knock-back vector: size times the fixed-point cosine, rounded back down by
					// threadPoolSize bits, so the unit moves away from the attacker.
					this.moveX = this.getScaledSize() * Graphics2.cos(angle) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
					this.moveY = this.getScaledSize() * Graphics2.sin(angle) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
					this.setState4(11);
				}
			}
			Unit.setPaused(true);
			Unit.updateFollowers(this);
		} else {
			this.setState4(6);
		}
	}

	public void decayCooldown()
	{
		if (this.stats[17] > 0)
			this.stats[17] -= Graphics2.frameTime;
	}

	public void setHighlight(boolean flag)
	{
		if (flag)
			this.engageNearestEnemy();
		else
			this.engageAnyEnemy();
	}

    /**
     * Pixel position that stands in for a target's own position when that target follows the
     * focus; read by the footprint checks and wanderNearTarget.
     */
    
    /**
     * Retargets onto an enemy of type 4 when the current target is not a moving type-4 unit on the
     * same side. A moving, in-range enemy that is not kind five wins at once; after that the order
     * is an in-range moving kind-five enemy, a random out-of-range moving enemy, and last a
     * stopped enemy, used only when no valid target is held.
     */
    public void engageNearestEnemy() {
        if (isValidTarget(this.target) && this.target.type == 4 && sameSide(this, this.target) && !this.target.isStopped()) {
            return;
        }
        // a unit only acts on frames whose parity differs from its team's
        if (!((this.team % 2 != 0 && Game.frameCounter % 2 != 0) || (this.team % 2 == 0 && Game.frameCounter % 2 == 0))) {
            int i;
            int closeEnemyCount = 0;
            Unit[] closeEnemies = new Unit[3];
            Unit preferredEnemy = null;
            int farEnemyCount = 0;
            Unit[] farEnemies = new Unit[3];
            Unit attackableEnemy = null;
            Unit[] enemyList;
            // Enemy-side units scan every unit and player-side units scan only ownUnits;
            // engageAnyEnemy uses the opposite pools.
            if (!isPlayerSide()) {
                enemyList = allUnits;
            } else {
                enemyList = ownUnits;
            }

            for (i = 0; i < enemyList.length; i++) {
                Unit enemy = enemyList[i];
                if (!isValidTarget(enemy) || enemy.type != 4 || enemy.team == this.team) continue;

                // Within range, a moving enemy that is not kind five is taken at once; a moving
                // kind-five enemy is only remembered, and the last one seen wins.
                if (isWithinShortRange(enemy)) {
                    if (!enemy.isStopped() && !enemy.isKindFive()) {
                        setTarget(enemy);
                        resetTarget();
                        return;
                    }
                    if (!enemy.isStopped()) {
                        preferredEnemy = enemy;
                    } else if (farEnemyCount < 3 && !enemy.isKindFive()) {
                        farEnemies[farEnemyCount] = enemy;
                        farEnemyCount++;
                    }
                } else if (!enemy.isStopped()) {
                    // At most three out-of-range moving enemies are kept, so the random pick below
                    // only chooses among the earliest ones in list order.
                    if (closeEnemyCount < 3) {
                        closeEnemies[closeEnemyCount] = enemy;
                        closeEnemyCount++;
                    }
                } else {
                    // The last stopped out-of-range enemy seen is kept, and it can be overwritten
                    // by a random stopped in-range pick below.
                    attackableEnemy = enemy;
                }
            }
            if (isValidTarget(preferredEnemy)) {
                setTarget(preferredEnemy);
                resetTarget();
                return;
            }
            if (closeEnemyCount != 0) {
                setTarget(closeEnemies[Utils.randomRange(0, closeEnemyCount - 1)]);
                resetTarget();
                return;
            }
            // Stopped enemies are taken only when no valid target is held, so they never replace a
            // live one.
            if (farEnemyCount != 0 && !isValidTarget(this.target)) {
                attackableEnemy = farEnemies[Utils.randomRange(0, farEnemyCount - 1)];
            }
            if (isValidTarget(attackableEnemy) && !isValidTarget(this.target)) {
                setTarget(attackableEnemy);
                resetTarget();
            }
        }
    }

    /**
     * Takes the first valid in-range unit that is not on the same side, from the pool that is
     * opposite to engageNearestEnemy's. Kind-three units never retarget here.
     */
    public void engageAnyEnemy() {
        if (isValidTarget(target) && target.type == 4 && !sameSide(this, target)) {
            return;
        }
        if (isKindThree()) {
            return;
        }
        // a unit only acts on frames whose parity differs from its team's
        if (!((team % 2 != 0 && Game.frameCounter % 2 != 0) || (team % 2 == 0 && Game.frameCounter % 2 == 0))) {
            Unit[] pool;
            if (isPlayerSide()) {
                pool = allUnits;
            } else {
                pool = ownUnits;
            }
            for (int i = 0; i < pool.length; i++) {
                Unit candidate = pool[i];
                if (!isValidTarget(candidate) || sameSide(this, candidate)) continue;
                if (isWithinShortRange(candidate)) {
                    setTarget(candidate);
                    resetTarget();
                    return;
                }
            }
        }
    }

    /**
     * Row-major index of the unit's iso tile, for example iso (3,2) on a map 40 wide gives 3 +
     * 2*40 = 83. saveTileIndex stores the same formula in stats[13].
     */
    public int getTileIndex() {
        int isoX = toIsoTileX(posX, posY);
        return (isoX + toIsoTileY(posX, posY) * mapWidth());
    }

    public void saveTileIndex() {
        int isoX = toIsoTileX(posX, posY);
        int isoY = toIsoTileY(posX, posY);
        stats[13] = isoY * mapWidth() + isoX;
    }

    /**
     * When the unit has changed tile, the old tile goes from mark 16 back to 1, and the new tile
     * is marked 16 only if it reads 1. Then the index is saved so that this runs once per
     * crossing.
     */
    public void syncTile2() {
        int oldTile;
        int s = getTileIndex();
        if (s != stats[13]) {
            oldTile = stats[13] % mapWidth();
            int oldIsoY = stats[13] / mapWidth();
            int px = tileToPixelX(oldTile, oldIsoY);
            int py = tileToPixelY(oldTile, oldIsoY);
            // Only a tile still marked 16 is reset, so a tile that has since been marked with
            // another value is left as it is.
            if (getTileAt(px, py) == 16) {
                setTileFlag(px, py, 1);
            }
            if (getTileAt(posX, posY) == 1) {
                markOccupied();
            }
            saveTileIndex();
        }
        if (GameState.isGameplayActive()) {
            oldTile = getTile(toIsoTileX(posX, posY), toIsoTileY(posX, posY));
            // Tile value 4 gives a terrain bonus of -20; any other tile clears it. This is only
            // updated during active gameplay.
            if (oldTile == 4) {
                terrainBonus = -20;
            } else {
                terrainBonus = 0;
            }
        }
    }

    public int getAngle() {
        return stats[9];
    }

    public void setAngle2(int angle) {
        stats[9] = angle;
    }

    public int getDelay() {
        return stats[3];
    }

    public int getDamage() {
        return stats[4];
    }

    /**
     * Returns offset 0 or 5 about half the time each. Because isEliteKind always returns false,
     * the value 10 is never reached.
     */
    public int getSpriteOffset() {
        int offset;
        if (Utils.randomRange(0, 100) % 2 == 0) {
            offset = 0;
        } else {
            offset = 5;
        }
        if (isEliteKind() && isValidTarget(target) && (target.isArmoredKind() || target.isFootKind() || target.isMountedKind() || target.isTollKind() || target.isRepairKind())) {
            offset = 10;
        }
        return offset;
    }

    public int getCost(int i) {
        return getCostAt(i, -1);
    }

    /**
     * A u of -1 means this unit's own kind. Outside gameplay and transitions, player-side units
     * read the table lookup (column 2 for 3, column 1 for 4); everything else reads the level
     * stats (1 for 3, 0 for 4). Any other i gives 0.
     */
    public int getCostAt(int i, int u) {
        if (u == -1) {
            u = getKind();
        }
        if (!GameState.isGameplayActive() && !GameState.isTransitioning() && isPlayerSide()) {
            if (i == 3) {
                return DataTables.getTableLookup(u, 2);
            } else if (i == 4) {
                return DataTables.getTableLookup(u, 1);
            }
        } else {
            if (i == 3) {
                return DataTables.getLevelStat(u, 1);
            } else if (i == 4) {
                return DataTables.getLevelStat(u, 0);
            }
        }
        return 0;
    }
    
    public int getKind() {
        return stats[2];
    }

    public int getStatValue(int i) {
        return DataTables.getItemField(getKind(), i, getCost(i));
    }

    public void setDelay(int delay) {
        stats[3] = delay;
    }

    public boolean isDepleted() {
        return stats[14] <= 0;
    }

    public boolean isExhausted() {
        return stats[26] <= 0;
    }

    public boolean isSiegeKind() {
        return getSpriteX() >= 35 && getSpriteX() <= 39;
    }

    /**
     * The timers in stats 14, 25 and 26 count down by the frame time, doubled when the unit is
     * blinded. A timer that is already at zero or below stops, but a decrement can still carry it
     * below zero.
     */
    public void tickTimers() {
        int elapsed = Game.frameTime;
        if (isBlinded()) {
            elapsed = (elapsed * 200) / 100;
        }
        if (stats[14] > 0) {
            stats[14] -= elapsed;
        }
        if (stats[25] > 0) {
            stats[25] -= elapsed;
        }
        if (stats[26] > 0) {
            stats[26] -= elapsed;
        }
    }

    public boolean isPlayerSide() {
        return stats[7] == 0;
    }

    /**
     * Two units are on the same side when both are valid and their stats[7] match. An invalid unit
     * is never on the same side as anything.
     */
    public static boolean sameSide(Unit u1, Unit u2) {
        return (isValidTarget(u1) && isValidTarget(u2) && u1.stats[7] == u2.stats[7]);
    }

    public boolean isKindZero() {
        return getKind() == 0;
    }

    public boolean isKindOne() {
        return getKind() == 1;
    }

    public boolean isEliteKind() {
        return false;
    }

    public boolean isKindFour() {
        return getKind() == 4;
    }

    public boolean isKindTwo() {
        return getKind() == 2;
    }

    public boolean isKindFive() {
        return getKind() == 5;
    }

    public boolean isKindSeven() {
        return getKind() == 7;
    }
    
    public boolean isKindThree() {
        return getKind() == 3;
    }
    
    public boolean isKindSix() {
        return getKind() == 6;
    }

    public boolean isMobileKind() {
        return isKindOne() || isKindFour() || isKindSeven() || isKindFive();
    }

    public void moveToUnit(Unit target) {
        if (target == null) {
            return;
        }
        moveToPixel(target.getCenterX(), target.getCenterY());
    }

    /**
     * The state is restarted only when the facing actually changes, so repeated calls toward the
     * same direction cost nothing.
     */
    public void moveToPixel(int x, int y) {
        int angle = directionOf(x - posX, y - posY);
        if (getAngle() != angle) {
            setAngle2(angle);
            changeState2(state, false);
        }
    }

    public boolean canAttackAny() {
        return UnitTypes.targetTypes[getKind()][0] != -1;
    }

    /**
     * The unit type has to match the first entry of this kind's target table. After that, kinds
     * two, six and seven accept mobile units that are not scouts, and every other kind rejects the
     * unit because isEliteKind is always false.
     */
    public boolean isValidTarget2(Unit u) {
        if (u.type != UnitTypes.targetTypes[getKind()][0]) {
            return false;
        } else if (isKindTwo() || isKindSix() || isKindSeven()) {
            return (u.isMobile() && !u.isScoutKind());
        } else if (isEliteKind()) {
            return (u.isFootKind() || u.isMountedKind() || u.isTollKind() || u.isRepairKind());
        } else {
            return false;
        }
    }

    /**
     * Walks from (px,py) in steps of (dx,dy) and counts the distinct free tiles entered. It
     * returns that count once it passes 4, -1 when another valid unit that is not an alarm or
     * tower stands in the way or the map edge is reached, and 0 at the first blocked spot.
     */
    public int scanPath(int px, int py, int dx, int dy) {
        int x = px;
        int y = py;
        int qqq = 0;
        int prevIndex1 = 0;
        int prevIndex2 = 0;
        while (isInMapAt(x + dx, y + dy)) {
            if (qqq > 4) {
                return qqq;
            }
            if (isFreeAt(x + dx, y + dy)) {
                int ix = toIsoTileX(x + dx, y + dy);
                int iy = toIsoTileY(x + dx, y + dy);
                if (ix != prevIndex1 || iy != prevIndex2) {
                    prevIndex1 = ix;
                    prevIndex2 = iy;
                    qqq++;
                }
                Unit u = unitAt(ix, iy);
                if (isValidTarget(u) && !u.isAlarmKind() && !u.isTowerKind()) {
                    return -1;
                }
                x += dx;
                y += dy;
            } else {
                // An enemy-side kind-six unit aims its move vector at the blocking point, with the
                // distance in tenths scaled into fixed point plus 1 so that it is never zero.
                if (isKindSix() && !isPlayerSide()) {
                    int angle = Game.angleOf(x + dx - posX, y + dy - posY);
                    int dist = (World.calcTileDistance(posX, posY, x + dx, y + dy) << Config.threadPoolSize) / 10 + 1;
                    // fixed-point products, rounded to the nearest integer
                    moveX = (dist * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
                    moveY = (dist * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
                    stats[27] = -1;
                }
                return 0;
            }
        }
        return -1;
    }

    /**
     * Probes along (dx,dy) up to the step size, stopping short by twice the rounded screen size.
     * It returns true when the unit should stop here (state 13, or a target taken); false means no
     * stop point was found or a detour state was set.
     */
    public boolean tryMoveAlong(int px, int py, int dx, int dy) {
        int x = px;
        int y = py;
        int walked = 0;
        int maxWalk = getStepSize();
        int sr = (getScreenSize(false) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        while (walked < maxWalk) {
            walked = World.calcTileDistance(px, py, x + dx, y + dy);
            if (walked <= maxWalk - sr * 2) {
                // Mobile kinds accept a free spot only when the remaining path distance to the
                // target is still longer than a full step.
                if (isFreeAt(x + dx, y + dy) && (!isMobileKind() || pathDistance(target) - walked > maxWalk)) {
                    if (state == 13) {
                        return true;
                    }
                    int ix = toIsoTileX(x + dx, y + dy);
                    int iy = toIsoTileY(x + dx, y + dy);
                    Unit u = unitAt(ix, iy);
                    // Towers and alarms are checked with scanPath. A clear run of more than 4
                    // tiles makes the unit look up to 3 tiles sideways for a blocked tile to
                    // detour around (state 14). An enemy-side kind six that is blocked at once
                    // switches to state 12.
                    if (isValidTarget(u) && (u.isTowerKind() || u.isAlarmKind())) {
                        int rr = scanPath(x, y, dx, dy);
                        if (rr > 4) {
                            int dx2 = 1;
                            int dy2 = 1;
                            if (dx < 0) {
                                if (dy < 0) {
                                    dx2 = -1;
                                } else {
                                    dy2 = -1;
                                }
                            } else if (dx > 0 && dy < 0) {
                                if (dy < 0) {
                                    dy2 = -1;
                                } else {
                                    dx2 = -1;
                                }
                            }
                            // k runs from 1 to 3, so only the three tiles next to the tower along
                            // the diagonal are tried.
                            for (int k = 1; k < 4; k++) {
                                if (!isFreeTile(ix + dx2 * k, iy + dy2 * k)) {
                                    setTargetCell(tileToPixelX(ix + dx2 * k, iy + dy2 * k), tileToPixelY(ix + dx2 * k, iy + dy2 * k));
                                    setState4(14);
                                    return false;
                                }
                            }
                        } else if (rr == 0 && isKindSix() && !isPlayerSide()) {
                            setState4(12);
                            return false;
                        }
                    }
                    setTarget(u);
                    resetTarget();
                    clearMove();
                    return true;
                }
                x += dx;
                y += dy;
            } else {
                break;
            }
        }
        return false;
    }

    /**
     * Heads for the cursor cell in stats[10..11] when both are positive, and otherwise for the
     * target's rally point. Returns true when the move was applied and false when tryMoveAlong
     * stopped the unit.
     */
    public boolean moveToAttack() {
        int tx;
        int ty;
        if (stats[10] > 0 && stats[11] > 0) {
            tx = stats[10];
            ty = stats[11];
        } else {
            tx = target.getCenterX();
            ty = target.getCenterY();
        }
        int angle = Game.angleOf(tx - posX, ty - posY);
        moveX = (getScaledSize() * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        moveY = (getScaledSize() * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        int dx = (getScreenSize(false) * Game.cos(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        int dy = (getScreenSize(false) * Game.sin(angle) + (1 << Config.threadPoolSize - 1)) >> Config.threadPoolSize;
        if (tryMoveAlong(posX, posY, dx, dy)) {
            return false;
        } else {
            applyMove();
            return true;
        }
    }

    public boolean isBlockingAlly() {
        if (!GameState.isGameplayActive()) {
            return false;
        }
        return (target != null && target.type == 3 && target.isScoutKind());
    }

    /**
     * True when the unit's iso tile lies inside the factory target's footprint, iw by ih tiles
     * from the target's (or the focus's) top tile, with both ends included.
     */
    public boolean isInsideTarget() {
        if (!GameState.isGameplayActive()) {
            return false;
        } else if (target == null || !target.isFactoryKind()) {
            return false;
        }
        int ix = toIsoTileX(posX, posY);
        int iy = toIsoTileY(posX, posY);
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        return (ix >= ix2 && ix <= ix2 + iw - 1 && iy >= iy2 && iy <= iy2 + ih - 1);
    }

    public boolean isCursorInside() {
        if (target == null) {
            return false;
        }
        int ix = toIsoTileX(stats[10], stats[11]);
        int iy = toIsoTileY(stats[10], stats[11]);
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        return (ix >= ix2 && ix <= ix2 + iw - 1 && iy >= iy2 && iy <= iy2 + ih - 1);
    }

    /**
     * The tile one step in from the footprint origin on both axes is never picked, and neither is
     * the current cursor tile. A 1x1 footprint therefore offers only its origin, and a 2x2
     * footprint whose only other choices include the cursor still leaves at least one tile.
     */
    public void wanderNearTarget() {
        if (!isValidTarget(target)) {
            return;
        }
        int x2 = target.posX;
        int y2 = target.posY;
        if (target.followsFocus()) {
            x2 = focusX;
            y2 = focusY;
        }
        int ix2 = toIsoTileX(x2, y2);
        int iy2 = toIsoTileY(x2, y2);
        int iw = target.getWidth();
        int ih = target.getHeight();
        int px = -1;
        int py = -1;
        if (stats[10] != -1) {
            px = toIsoTileX(stats[10], stats[11]);
            py = toIsoTileY(stats[10], stats[11]);
        }
        // pick a random tile of the target's footprint, other than the current one
        while (true) {
            int ix = Utils.randomRange(ix2, ix2 + iw - 1);
            int iy = Utils.randomRange(iy2, iy2 + ih - 1);
            if ((ix != ix2 + 1 || iy != iy2 + 1) && (px != ix || py != iy)) {
                stats[10] = tileToPixelX(ix, iy) + tilePixelWidth();
                stats[11] = tileToPixelY(ix, iy);
                break;
            }
        }
        setPathStep(-90);
        clearPath();
        buildPath(posX, posY, stats[10], stats[11], 0);
        if (cursor == null) {
            setHighlighted(true);
        }
    }

    public void orderAttack() {
        planAttack(target);
    }

    /**
     * Plans a path to a random neighbour cell of a type-3 target, or to the target's own tile
     * otherwise. Enemy-side kind-six units never plan. When no path is found, the target is reset.
     */
    public void planAttack(Unit target) {
        if (!isValidTarget(target)) {
            return;
        } else if (isKindSix() && !isPlayerSide()) {
            return;
        }
        int targetPos = -1;
        int minDistance = Integer.MAX_VALUE;
        // Path mode 1 applies only to enemy-side units that are not kind zero, two or seven; all
        // the others plan with mode 0.
        int mw = 1;
        if (isEliteKind() || isKindTwo() || isKindSeven() || isKindSeven() || isKindZero() || isPlayerSide()) {
            mw = 0;
        }
        if (target.type == 3) {
            target.addNeighborsToQueue();
            int count = Utils.getObjectCount();
            if (count > 0) {
                int rand = Utils.randomRange(0, count - 1);
                int targetPos1 = (int) World.objectList[rand];
                int x1 = indexToPixelX(targetPos1);
                int y1 = indexToPixelY(targetPos1);
                refreshStatus();
                int dist = buildPath(posX, posY, x1, y1, mw);
                if (dist > 0 && dist < minDistance) {
                    minDistance = dist;
                    targetPos = targetPos1;
                }
            }
        } else {
            refreshStatus();
            int dist = buildPath(posX, posY, target.posX, target.posY, mw);
            if (dist > 0 && dist < minDistance) {
                minDistance = dist;
                targetPos = target.getTileIndex();
            }
        }
        if (targetPos != -1) {
            stats[19] = 1;
            int x2 = indexToPixelX(targetPos);
            int y2 = indexToPixelY(targetPos);
            // stats[19] is set to 1 to flag that a planned cell exists. The cell is shifted right
            // by one tile width in fixed point.
            setTargetCell(x2 + (tileWidth() << Config.threadPoolSize), y2);
        } else {
            resetTarget();
        }
    }

    /**
     * Keeps the current target unless it is a type-3 tower or alarm with no valid backup.
     * Otherwise it prefers the attackable effect needing the fewest steps, and after that the
     * nearest of any valid effect that is not in its special state.
     */
    public boolean findNearestEnemy() {
        if (isValidTarget(this.target) && (this.target.type != 3 || this.target.type == 3 && (!this.target.isTowerKind() && !this.target.isAlarmKind() || isValidTarget(this.backupTarget)))) {
            return true;
        } else if (isKindFive()) {
            return false;
        } else {
            resetTarget();
            int closeEnemyCount = 0;
            Unit[] closeEnemies = new Unit[100];
            Unit targetEnemy = null;
            int spawnPos = 0;

            for (int i = 0; i < effects.length; i++) {
                if (isValidTarget(effects[i]) && !effects[i].isSpecialState()) {
                    if (canAttackAny()) {
                        if (isValidTarget2(effects[i])) {
                            if (!isValidTarget(targetEnemy)) {
                                targetEnemy = effects[i];
                                spawnPos = stepToward(targetEnemy);
                            } else {
                                int pt = stepToward(effects[i]);
                                if (pt < spawnPos) {
                                    targetEnemy = effects[i];
                                    spawnPos = pt;
                                }
                            }
                        }
                    }
                    // Every valid effect is listed here, whether or not it can be attacked. At
                    // most 60 fit, so the 100-slot array cannot overflow.
                    closeEnemies[closeEnemyCount++] = effects[i];
                }
            }
            if (isValidTarget(targetEnemy)) {
                setTarget(targetEnemy);
                return true;
            }
            if (closeEnemyCount > 0) {
                if (isValidTarget(closeEnemies[0])) {
                    int pt1 = stepToward(closeEnemies[0]);
                    for (int i = 1; i < closeEnemyCount; i++) {
                        if (isValidTarget(closeEnemies[i])) {
                            int pt2 = stepToward(closeEnemies[i]);
                            if (pt1 > pt2) {
                                closeEnemies[0] = closeEnemies[i];
                                pt1 = pt2;
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
            // When the list is empty, closeEnemies[0] is null and the target is set to null, which
            // makes the method return false.
            if (!isValidTarget(target) || !isAttackable(target)) {
                setTarget(closeEnemies[0]);
            }
            return (target != null);
        }
    }

    /**
     * The stat in tenths is halved ((v*240)/480) and put into fixed point; a zero result falls
     * back to 1280. When apply_matrix is true, slowed scales the value to 70% and blinded doubles
     * it before the tick-rate scaling.
     */
    public int getScreenSize(boolean apply_matrix) {
        int s = (((getStatValue(23) * 240) / 480) << Config.threadPoolSize) / 10;
        if (s == 0) {
            s = 1280;
        }
        if (World.isScaled) {
            s = Scaler.scalePercent(s);
        }
        if (!apply_matrix) {
            return s;
        }
        if (isSlowed()) {
            s = (s * 70) / 100;
        }
        if (isBlinded()) {
            s = (s * 200) / 100;
        }
        return GameState.scaleByTickRate(s);
    }

    public int getScaledSize() {
        return getScreenSize(true);
    }

    /**
     * A base of 10 is used when the stat is missing. Against a valid typed target the value is
     * doubled for kind two and multiplied by 5 for kind three.
     */
    public int getMoveSpeed2() {
        int s = getStatValue(4);
        if (s <= 0) {
            s = 10;
        }
        if (canAttackAny() && isValidTarget2(target)) {
            if (isEliteKind()) {
                s *= 4;
            } else if (isKindTwo()) {
                s *= 2;
            } else if (isKindThree()) {
                s *= 5;
            }
        }
        return s;
    }

    /**
     * The stat is halved and then taken at three quarters, so 40 gives 15. Zero or below falls
     * back to 15.
     */
    public int getStepSize() {
        int step = (((getStatValue(20) * 240) / 480) * 3) / 4;
        if (step <= 0) {
            step = 15;
        }
        if (World.isScaled) {
            step = Scaler.scalePercent(step);
        }
        return step;
    }

    public int getBonusStat() {
        return getStatValue(21);
    }

    public int getOffsetY() {
        int oy = 112;
        if (World.isScaled) {
            oy = Scaler.scalePercent(oy);
        }
        return oy + getStepSize();
    }

    public int getBarY() {
        int by = 100;
        if (World.isScaled) {
            by = Scaler.scalePercent(by);
        }
        return by;
    }

    public int getMountOffset() {
        int y = 112;
        if (!isKindFive()) {
            return 0;
        }
        if (World.isScaled) {
            y = Scaler.scalePercent(y);
        }
        return y;
    }

    public int[] fillPixelBox(int[] source, int x1, int y1, int x2, int y2, int x3, int y3) {
        source[0] = x1;
        source[1] = y1;
        if (Utils.coinFlip()) {
            source[2] = x2;
            source[3] = y2;
        } else {
            source[2] = x3;
            source[3] = y3;
        }
        return source;
    }

    /**
     * Returns two footprint corners of the given unit as {x1,y1,x2,y2}. With adjacent set, a unit
     * lying within sr of a corner's axis gets that corner plus a random one of the two corners
     * next to it. Otherwise the nearer corners on the dominant axis are chosen.
     */
    public int[] getAdjacentPoints(Unit unit, boolean adjacent) {
        int[] bounds = new int[4];
        int uw = unit.getFootprintWidth();
        int uh = unit.getFootprintHeight();
        int cx = unit.getScreenX();
        int cy = unit.getScreenY();
        // A footprint that is not square shifts its right, up and down corners by half the
        // width-height difference in tile pixels.
        int ud = (uw - uh) * tilePixelHeight() / 2;
        int rd = (uw - uh) * tilePixelWidth() / 2;
        int left_x = unit.posX;
        int left_y = unit.posY;
        int right_x = unit.posX + (uw + uh) * tilePixelWidth();
        int right_y = cy - ud;
        int up_x = cx + rd;
        int up_y = cy - (uw + uh) * tilePixelHeight() / 2;
        int down_x = cx - rd;
        int down_y = cy + (uw + uh) * tilePixelHeight() / 2;
        if (adjacent) {
            int sr = Game.angleOf(26, 18);
            if (posX < left_x) {
                int angle = Game.angleOf(posX - left_x, posY - left_y);
                if (angle > Game.halfTurn - sr && angle < Game.halfTurn + sr) {
                    return fillPixelBox(bounds, left_x, left_y, up_x, up_y, down_x, down_y);
                }
            }
            if (posX > right_x) {
                int angle = Game.angleOf(posX - right_x, posY - right_y);
                if (angle > 0 && angle < sr || angle > Game.fullTurn - sr) {
                    return fillPixelBox(bounds, right_x, right_y, up_x, up_y, down_x, down_y);
                }
            }
            if (posY < up_y) {
                int angle = Game.angleOf(posX - up_x, posY - up_y);
                if (angle > Game.halfTurn + sr && angle < Game.fullTurn - sr) {
                    return fillPixelBox(bounds, up_x, up_y, left_x, left_y, right_x, right_y);
                }
            }
            if (posY > down_y) {
                int angle = Game.angleOf(posX - down_x, posY - down_y);
                if (angle > sr && angle < Game.halfTurn - sr) {
                    return fillPixelBox(bounds, down_x, down_y, left_x, left_y, right_x, right_y);
                }
            }
        }
        int x1;
        int y1;
        int x2;
        int y2;
        if (Game.abs(cx - posX) > Game.abs(cy - posY)) {
            if (posX < cx) {
                x1 = unit.posX;
                y1 = unit.posY;
            } else {
                x1 = unit.posX + (uw + uh) * tilePixelWidth();
                y1 = cy - ud;
            }
            if (posY < y1) {
                x2 = cx + rd;
                y2 = cy - (uw + uh) * tilePixelHeight() / 2;
            } else {
                x2 = cx - rd;
                y2 = cy + (uw + uh) * tilePixelHeight() / 2;
            }
        } else {
            if (posY < cy) {
                x2 = cx + rd;
                y2 = cy - (uw + uh) * tilePixelHeight() / 2;
            } else {
                x2 = cx - rd;
                y2 = cy + (uw + uh) * tilePixelHeight() / 2;
            }
            if (posX < x2) {
                x1 = unit.posX;
                y1 = unit.posY;
            } else {
                x1 = unit.posX + (uw + uh) * tilePixelWidth();
                y1 = cy - ud;
            }
        }
        bounds[0] = x1;
        bounds[1] = y1;
        bounds[2] = x2;
        bounds[3] = y2;
        return bounds;
    }

    int velX;
    int velY;
    static Unit[] pool;
    static int poolCount;
    public static long lastMoveTime;

    /**
     * Gives the tile distance from this unit to the point where the straight line toward the
     * unit's screen position first meets its adjacent area. If the line misses that area, the
     * unit's own position is used instead.
     */
    public int stepToward(final Unit unit) {
        final int[] array = getAdjacentPoints(unit, false);
        final int screenX = unit.getScreenX();
        final int screenY = unit.getScreenY();
        int x;
        int y;
        // A return of 1 means the segment hit the rectangle. The hit point comes back in tile
        // units, and the left shift turns it into the fixed-point scale that posX/posY use.
        if (GameUtil.toFixedRect(posX, posY, screenX, screenY, array[0], array[1], array[2], array[3]) == 1) {
            x = Engine.getHitX() << Settings.threadPoolSize;
            y = Engine.getHitY() << Settings.threadPoolSize;
        } else {
            x = unit.posX;
            y = unit.posY;
        }
        return World.calcTileDistance(this.posX, this.posY, x, y);
    }

    /**
     * Same distance as stepToward, but the chosen point is cached in stats[10]/stats[11]. Later
     * calls reuse it and pick no new random point.
     */
    public int stepTowardCached(final Unit unit) {
        int toFixedRect;
        int screenX;
        int screenY;
        // The cached cell counts as set only when both coordinates are positive. A zero or
        // negative value on either axis means no cell is cached.
        if (stats[10] > 0 && stats[11] > 0) {
            screenX = stats[10];
            screenY = stats[11];
        } else {
            final int[] array = getAdjacentPoints(unit, true);
            // Picks a random x between the two corner x values. The min/max keeps the range valid
            // whichever corner lies further left.
            toFixedRect = GameUtil.randomRange(Engine.min(array[0], array[2]), Engine.max(array[0], array[2]));
            if (GameUtil.toFixedRect(toFixedRect, array[1], toFixedRect, array[3], array[0], array[1], array[2], array[3]) == 1) {
                screenX = Engine.getHitX() << Settings.threadPoolSize;
                screenY = Engine.getHitY() << Settings.threadPoolSize;
            } else {
                screenX = unit.posX;
                screenY = unit.posY;
            }
            // Cache the point so the next call returns the same target rather than a new random
            // one.
            setTargetCell(screenX, screenY);
        }
        return World.calcTileDistance(this.posX, this.posY, screenX, screenY);
    }

    public boolean isTargetFar(final boolean b) {
        int n;
        if (b) {
            n = pathDistance(this.target);
        } else {
            n = directDistance(this.target);
        }
        // The target's footprint is rounded to whole tiles by adding half a tile before shifting,
        // then doubled to cover both sides. With a shift of 8 and a size of 300, (300 + 128) >> 8
        // = 1, so 2 is subtracted before comparing with the step size.
        return n - ((getScreenSize(false) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) * 2) > this.getStepSize();
    }

    public boolean isWithinShortRange(final Unit unit) {
        return directDistance(unit) <= this.getOffsetY();
    }

    public boolean isWithinMediumRange(final Unit unit) {
        return directDistance(unit) <= this.getBarY();
    }

    public boolean isWithinLongRange(final Unit unit) {
        return directDistance(unit) <= this.getMountOffset();
    }

    public boolean isStopped() {
        return this.getDelay() == this.getDamage();
    }

    public boolean isMobileState() {
        // States 0, 1, 2, 6 and 10 count as non-mobile. updateThink resets a mobile player unit to
        // state 1 once it loses its target.
        return this.state != 0 && this.state != 6 && this.state != 1 && this.state != 10 && this.state != 2;
    }

    public void refreshStatus() {
        // The player-side test reduces to isPlayerSide() || isSpecialUnit(). The highlighted check
        // runs second, so it overrides the -26 with 0.
        if (this.isPlayerSide() || (!this.isPlayerSide() && this.isSpecialUnit())) {
            this.setPathStep(-26);
        }
        if (this.isHighlighted()) {
            this.setPathStep(0);
        }
    }

    public boolean isHighlighted() {
        return this.stats[12] == 1;
    }

    public void setHighlighted(final boolean b) {
        this.stats[12] = (b ? 1 : 0);
    }

    public void updateIdle() {
        // stats[4] mirrors stats[3] right after stats[3] is refreshed, so both start each idle
        // tick equal.
        this.stats[3] = this.getStatValue(3);
        this.stats[4] = this.stats[3];
        if (GameMode.isGameplayActive() && !this.isBlockingAlly()) {
            if (this.isInsideTarget()) {
                if (this.target != null) {
                    this.setState4(9);
                }
            } else if (GameClock.getGameTime() - Unit.lastMoveTime >= 2000L && this.target != null) {
                final Unit tableEntry = getTableEntry(1, this.stats[6]);
                // When flag 512 is set on the table entry, the shared focus point is used instead
                // of the entry's own position.
                if (tableEntry.isFlag512Set()) {
                    this.posX = Unit.focusX;
                    this.posY = Unit.focusY;
                } else {
                    this.posX = tableEntry.posX;
                    this.posY = tableEntry.posY;
                }
                Unit.lastMoveTime = GameClock.getGameTime();
                this.setState4(9);
                this.rebuildPart(3);
                if (GameUtil.matchesMask(this.bounds)) {
                    Screens.showScreen(30);
                }
                this.setFlag4(false);
            }
        } else {
            // Leaving idle clears the state timer, so the next search tick rolls a new one
            // straight away.
            this.stats[15] = 0;
            this.setState4(1);
        }
    }

    public void updateSearch() {
        if (this.isFrozen()) {
            return;
        }
        if (this.isPlayerSide()) {
            if (GameMode.isGameplayActive()) {
                final int[] stats = this.stats;
                final int n = 15;
                // stats[15] is a countdown in milliseconds. It is reset to a random 3000–5000 once
                // it reaches zero.
                stats[n] -= Engine.frameTime;
                if (this.stats[15] <= 0) {
                    this.stats[15] = GameUtil.randomRange(3000, 5000);
                    // Up to 10 random tiles are tried. If none qualifies, nothing happens until
                    // the timer runs out again.
                    int n2 = 10;
                    do {
                        final int randomRange = GameUtil.randomRange(0, this.mapWidth() - 1);
                        final int randomRange2 = GameUtil.randomRange(0, this.mapHeight() - 1);
                        if (!this.isFreeTile(randomRange, randomRange2)) {
                            this.setTargetCell(this.tileToPixelX(randomRange, randomRange2), this.tileToPixelY(randomRange, randomRange2));
                            this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                            // A null cursor after buildPath means no path was produced. The unit
                            // is then highlighted but still enters state 2.
                            if (this.cursor == null) {
                                this.setHighlighted(true);
                            }
                            this.setState4(2);
                            break;
                        }
                    } while (--n2 > 0);
                }
            }
        } else if (this.isKindFive()) {
            if (this.isValidTarget(this.target)) {
                this.moveToUnit(this.target);
                if (!this.target.isStopped()) {
                    if (this.isTargetFar(false)) {
                        this.orderAttack();
                        if (this.stats[19] == 1) {
                            this.chooseFollowUp();
                        }
                    } else {
                        this.chooseFollowUp();
                    }
                }
            }
        } else if (this.findNearestEnemy()) {
            this.setState4(5);
        }
    }

    public void updateMove2() {
        if (this.cursor != null) {
            this.moveToPixel(this.cursor.col, this.cursor.row);
        }
        // stepTo returns true on arrival at the cached cell, which ends the move.
        if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
            this.setState4(1);
        }
        this.syncTile2();
    }

    public void chooseFollowUp() {
        if (this.isMobileKind()) {
            this.setState4(7);
        } else {
            this.setState4(3);
        }
    }

    public void updateAttack2() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        boolean b = false;
        if (this.isWithinMediumRange(this.target) && this.hasClearLine(this.posX, this.posY, this.target.getCenterX(), this.target.getCenterY(), this.getScreenSize(false))) {
            if (this.cursor != null) {
                this.applyMove();
                this.resetTarget();
                this.setTargetCell(this.target.getCenterX(), this.target.getCenterY());
            }
        } else if (this.stats[10] <= 0 || this.stats[11] <= 0) {
            if (b = true) {
                this.orderAttack();
            }
        }
        if (this.stats[19] == 0) {
            if (!this.isTargetFar(true)) {
                if (this.target.type == 4 || this.isMobileKind()) {
                    this.chooseFollowUp();
                } else {
                    this.setState4(13);
                }
                this.syncTile2();
                return;
            }
            if (this.isKindFive() && b) {
                this.setState4(1);
                this.syncTile2();
                return;
            }
            if (this.stats[10] > 0 && this.stats[11] > 0) {
                this.moveToPixel(this.stats[10], this.stats[11]);
            } else {
                this.moveToUnit(this.target);
            }
            if (!this.moveToAttack()) {
                if (this.isMobileKind()) {
                    this.chooseFollowUp();
                } else {
                    this.setState4(13);
                }
            }
        } else {
            boolean b2 = true;
            if (this.isMobileKind()) {
                // Mobile kinds pass this check only about one time in five, so they usually keep
                // walking their path before acting.
                b2 = (GameUtil.randomRange(0, 100) % 5 == 0);
            }
            if (this.isTargetFar(true) || !b2) {
                if (this.cursor != null) {
                    this.moveToPixel(this.cursor.col, this.cursor.row);
                    if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                        if (this.isMobileKind()) {
                            this.chooseFollowUp();
                        } else {
                            this.setState4(13);
                        }
                    }
                }
            } else if (this.isMobileKind()) {
                this.chooseFollowUp();
            } else {
                this.setState4(13);
            }
        }
        this.syncTile2();
    }

    public void updateGuard() {
        if (this.stats[10] > 0 && this.stats[11] > 0) {
            if (this.cursor != null) {
                this.moveToPixel(this.cursor.col, this.cursor.row);
            }
            if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                this.setState4(10);
            }
            if (!this.isInGuardRange()) {
                this.setState4(9);
            }
        } else {
            this.moveToUnit(this.target);
            this.setState4(10);
        }
        this.syncTile2();
        if (this.target != null) {
            // Flag 4 is true only while the target is active and this unit is inside it.
            if (!this.target.isActive2() || !this.isInsideTarget()) {
                this.setFlag4(false);
            } else {
                this.setFlag4(true);
            }
        }
    }

    public void updateRest() {
        final int[] stats = this.stats;
        final int n = 15;
        stats[n] -= Engine.frameTime;
        // Leaving the target's area ends the rest at once, whatever time is left on the timer.
        if (!this.isInsideTarget() || this.stats[15] <= 0) {
            this.setState4(9);
            this.stats[15] = GameUtil.randomRange(3000, 5000);
        }
    }

    public void updatePatrol() {
        final int[] stats = this.stats;
        final int n = 15;
        stats[n] -= Engine.frameTime;
        if (this.stats[15] <= 0) {
            this.setState4(1);
            this.resetTarget();
            this.clearMove();
            return;
        }
        this.moveToPixel(this.posX + this.velX, this.posY + this.velY);
        // bounce the velocity off whichever axis is blocked
        if (isEmptyRect(this.posX + this.velX, this.posY + this.velY)) {
            if (!isEmptyRect(this.posX - this.velX, this.posY + this.velY)) {
                this.velX = -this.velX;
            } else if (!isEmptyRect(this.posX + this.velX, this.posY - this.velY)) {
                this.velY = -this.velY;
            } else {
                this.velX = -this.velX;
                this.velY = -this.velY;
            }
        } else {
            this.applyMove();
        }
    }

    public void updateDrift() {
        // applyMove runs once per sprite frame change, so drift speed follows the animation rate
        // rather than the tick rate.
        if (this.stats[27] != this.sprite.getFrame()) {
            this.applyMove();
            this.stats[27] = this.sprite.getFrame();
        }
        if (this.isSpritePlaced()) {
            this.clearMove();
            this.setState4(5);
        }
    }

    public void updateApproach() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        if (this.target.type == 4) {
            this.chooseFollowUp();
            return;
        }
        if (this.stats[10] > 0 && this.stats[11] > 0) {
            this.moveToPixel(this.stats[10], this.stats[11]);
        } else {
            this.moveToUnit(this.target);
        }
        if (!this.moveToAttack()) {
            this.chooseFollowUp();
        }
    }

    public void updateReturn() {
        if (this.cursor != null) {
            this.moveToPixel(this.cursor.col, this.cursor.row);
            if (this.stepTo(this.stats[10], this.stats[11], this.getScaledSize())) {
                this.setState4(1);
            }
        } else if (!this.moveToAttack()) {
            if (this.isMobileKind()) {
                this.chooseFollowUp();
            } else {
                this.setState4(13);
            }
        }
        this.syncTile2();
    }

    public void updateDead() {
        // Removal waits until the death animation reports the sprite placed, so the body stays
        // visible until then.
        if (this.isSpritePlaced()) {
            this.unlink();
            removeUnit(this);
            if (this.isPlayerSide()) {
                lostCount++;
            }
            if (!this.isPlayerSide()) {
                // enemyStrength is reduced only while positive. One subtraction can still take it
                // below zero.
                if (World.enemyStrength > 0) {
                    World.enemyStrength -= ItemTable.getItemField(this.getKind(), 6, 0);
                }
                ++World.enemyKills;
                --World.enemyCount;
                MainGameCanvas.activeCount--;
            }
            GameLogic.refreshActionButtons();
            // Flag 65536 is set after the unit is unlinked and removed.
            this.setFlag(65536);
        }
    }

    public void attackInArea(final boolean b, final boolean b2) {
        Unit unit = Unit.lists[1];
        while (unit != null) {
            // b lets type-3 units be hit and b2 lets type-4 units be hit. Player-side attackers
            // never hit type 3. A type-4 unit is hit only when isKindFive() matches whether it is
            // on the same side.
            if ((b || unit.type != 3) && (b2 || unit.type != 4) && (unit.type != 3 || !this.isPlayerSide()) && (unit.type != 4 || this.isKindFive() == sameSide(this, unit))) {
                unit.rebuildPart(0);
                // Only units whose area A is non-empty and exactly equals this unit's area C take
                // damage.
                if (!GameUtil.isEmptyRect(unit.areaA) && GameUtil.arraysEqual(this.areaC, unit.areaA)) {
                    this.attackTarget(unit, this.getMoveSpeed2(), 0);
                }
            }
            unit = unit.nextUnit;
        }
    }

    public void retaliate() {
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 4 && sameSide(unit, this) && unit.isKindFive() && this.directDistance(unit) < unit.getStepSize()) {
                // Integer math is used, so a speed of 10 gives 10 * 2 / 3 = 6. Only the first
                // qualifying unit triggers, and only once per call.
                this.attackTarget(this, unit.getMoveSpeed2() * 2 / 3, 1);
                return;
            }
        }
    }

    public void updateFight() {
        if (!this.isValidTarget(this.target) || (this.target.type == 3 && this.isPlayerSide()) || (this.target.type == 4 && sameSide(this, this.target))) {
            this.setState4(1);
            this.stats[16] = 0;
            return;
        }
        this.moveToUnit(this.target);
        if (this.isDepleted()) {
            this.rebuildPart(2);
            this.target.rebuildPart(0);
            // stats[16] works as a latch so each attack animation lands at most one hit. It is
            // cleared when the sprite is placed or the fight is abandoned.
            if (!GameUtil.isEmptyRect(this.areaC) && !GameUtil.isEmptyRect(this.target.areaA) && GameUtil.arraysEqual(this.areaC, this.target.areaA) && this.stats[16] == 0) {
                this.stats[16] = 1;
                if (this.isSiegeKind()) {
                    if (this.isKindThree()) {
                        this.attackInArea(true, false);
                    } else if (this.isKindSix()) {
                        this.attackInArea(true, true);
                    } else {
                        this.attackTarget(this.target, this.getMoveSpeed2(), 0);
                    }
                } else {
                    this.attackTarget(this.target, this.getMoveSpeed2(), 0);
                }
                // Roughly a 60% chance of showing the impact sprite at the centre of area C.
                if (GameUtil.randomRange(0, 100) < 60) {
                    this.auxSprite = this.selectFrame(6, this.auxSprite);
                    this.auxSprite.setPosition(this.getTileX((this.areaC[0] + this.areaC[2]) / 2), this.getTileY((this.areaC[1] + this.areaC[3]) / 2));
                }
                if (GameUtil.matchesMask(this.bounds)) {
                    if (this.isKindThree()) {
                        Screens.openOptions();
                    } else if (this.target.type == 4 && (this.target.isKindZero() || this.target.isKindTwo() || this.target.isKindSix())) {
                        Screens.openInventory();
                    } else {
                        Screens.openShop();
                    }
                }
            }
        }
        if (this.isSpritePlaced()) {
            this.stats[16] = 0;
            this.stats[14] = this.getBonusStat();
            if (this.stats[14] > 0) {
                this.setState4(4);
            } else {
                this.setState4(3);
            }
        }
    }

    public void updateRangedFight() {
        // For type-4 targets, the fight stays valid only when (isKindFive and the target is not
        // stopped) differs from being on the same side.
        if (!this.isValidTarget(this.target) || (this.target.type == 3 && this.isPlayerSide()) || (this.target.type == 4 && (this.isKindFive() && !this.target.isStopped()) != sameSide(this, this.target))) {
            this.setState4(1);
            this.stats[16] = 0;
            return;
        }
        this.moveToUnit(this.target);
        if (this.isDepleted()) {
            this.rebuildPart(2);
            if (!GameUtil.isEmptyRect(this.areaC) && this.stats[16] == 0) {
                this.stats[16] = 1;
                // Projectile kind defaults to 0. Siege kinds then override it: kind one uses 0 and
                // kind seven uses 7.
                int n = 0;
                if (this.isKindSeven()) {
                    n = 6;
                } else if (this.isKindFour()) {
                    n = 5;
                } else if (this.isKindFive()) {
                    n = 8;
                }
                if (this.isSiegeKind()) {
                    if (this.isKindOne()) {
                        n = 0;
                    } else if (this.isKindSeven()) {
                        n = 7;
                    }
                }
                int n2 = this.target.getCenterX();
                int n3 = this.target.getCenterY();
                // For type-4 targets, the projectile aims at the centre of area A when that area
                // is non-empty, and otherwise at the unit's centre.
                if (this.target.type == 4) {
                    this.target.rebuildPart(0);
                    if (!GameUtil.isEmptyRect(this.target.areaA)) {
                        n2 = rectCenterX(this.target.areaA);
                        n3 = rectCenterY(this.target.areaA);
                    }
                }
                final boolean matchesMask = GameUtil.matchesMask(this.bounds);
                final Unit launch = launch(this.areaC[0], this.areaC[1], n2, n3, n, matchesMask);
                launch.setOwnerId(this.team);
                if (this.isKindSeven()) {
                    launch.setTypeCode(this.type, 35, this.getCost(0));
                } else {
                    launch.setTypeCode(-1, -1, -1);
                }
                // The projectile is mirrored when the kind-five flag equals the player-side flag.
                launch.setMirrored(this.isKindFive() == this.isPlayerSide());
                launch.setTarget(this.target);
                launch.setPower(this.getMoveSpeed2());
            }
        }
        if (this.isSpritePlaced()) {
            this.stats[16] = 0;
            this.stats[14] = this.getBonusStat();
            this.setState4(4);
        }
    }

    public void updateCharge() {
        if (!this.isValidTarget(this.target)) {
            this.setState4(1);
            return;
        }
        if (this.isDepleted()) {
            if (this.isTargetFar(false)) {
                this.setState4(5);
            } else {
                this.chooseFollowUp();
            }
        }
    }

    public void updateThink() {
        if (this.isPlayerSide()) {
            if (this.isPaused()) {
                this.setHighlight(this.isKindFive());
                if (this.isValidTarget(this.target)) {
                    if (this.state != 3 && this.state != 4 && this.state != 5 && this.state != 7) {
                        this.setState4(5);
                    }
                }
            }
            if (!this.isValidTarget(this.target) && this.isMobileState()) {
                this.setState4(1);
                this.setPaused(false);
            }
        } else {
            if (!this.isValidTarget(this.target) && this.state != 8) {
                this.setState4(1);
            }
            if (!this.isValidTarget(this.target) || (this.target.type == 3 && (this.target.isTowerKind() || this.target.isAlarmKind()) && !this.isValidTarget(this.backupTarget))) {
                this.findNearestEnemy();
            }
            if (!this.isSpecialUnit()) {
                if (!this.isValidTarget(this.target) || (this.target.type == 3 && (this.target.isAlarmKind() || this.target.isTowerKind())) || this.isTargetFar(false) || (this.isKindFive() && (this.target.type != 4 || !sameSide(this, this.target) || this.target.isStopped()))) {
                    this.setHighlight(this.isKindFive());
                }
            }
            if (!this.isValidTarget(this.target) || (this.isKindFive() && this.target.isStopped())) {
                if (this.isKindFive()) {
                    if (this.isValidTarget(this.target) && !this.isWithinLongRange(this.target)) {
                        if (this.state != 5 && this.state != 7) {
                            this.setState4(5);
                        }
                    } else if (this.state != 1) {
                        this.target = null;
                        this.setState4(1);
                    }
                } else if (this.state != 8) {
                    this.setState4(8);
                    this.setPaused(false);
                }
            }
        }
    }

    public void setStun(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[23] = n;
    }

    public void updateStunTimer() {
        if (!this.isPlayerSide()) {
            return;
        }
        // Every 5th frame, stats[23] drops by 5 and 5 damage is dealt. A value of 100 therefore
        // runs for 20 ticks, or 100 frames.
        if (this.stats[23] > 0 && Engine.frameCounter % 5 == 0) {
            this.stats[23] -= 5;
            this.takeDamage(null, 5, -1);
        }
    }

    public boolean isSlowed() {
        return this.stats[24] > 0;
    }

    public void setSlow(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[24] = n;
    }

    public void updateSlow() {
        if (!this.isPlayerSide()) {
            return;
        }
        // Same pattern as the stun, but on every 10th frame, so a value of 100 lasts 200 frames.
        if (this.stats[24] > 0 && Engine.frameCounter % 10 == 0) {
            this.stats[24] -= 5;
            this.takeDamage(null, 5, -1);
        }
    }

    public boolean isBlinded() {
        return this.stats[20] > 0;
    }

    /**
     * Blind and silence apply only to non-player units, while stun, slow and freeze apply only to
     * player units. The update methods follow the same side rules, except that updateBlind also
     * runs for special player units.
     */
    public void setBlind(final int n) {
        if (this.isPlayerSide()) {
            return;
        }
        this.stats[20] = n;
    }

    public void updateBlind() {
        if (this.isPlayerSide() && !this.isSpecialUnit()) {
            return;
        }
        if (this.stats[20] > 0) {
            final int[] stats = this.stats;
            final int n = 20;
            stats[n] -= Engine.frameTime;
        }
    }

    public boolean isFrozen() {
        return this.stats[21] > 0;
    }

    public void freeze(final int n) {
        if (!this.isPlayerSide()) {
            return;
        }
        this.stats[21] = n;
        this.setState4(1);
    }

    public void updateFrozen() {
        if (!this.isPlayerSide()) {
            return;
        }
        if (this.stats[21] > 0) {
            final int[] stats = this.stats;
            final int n = 21;
            stats[n] -= Engine.frameTime;
        }
    }

    public boolean isSilenced() {
        return this.stats[22] > 0;
    }

    public void silence(final int n) {
        if (this.isPlayerSide()) {
            return;
        }
        this.stats[22] = n;
    }

    public void updateSilence() {
        if (this.isPlayerSide()) {
            return;
        }
        if (this.stats[22] > 0) {
            final int[] stats = this.stats;
            final int n = 22;
            stats[n] -= Engine.frameTime;
        }
    }

    public void cleanupDeadUnit() {
        // && binds tighter than ||, so the flag-0x80 factory check is one alternative among the
        // others. The outer draw gate must pass whatever the mode tests give.
        if ((!World.restrictDraw || World.drawOverride) && (GameMode.isGameplayActive() && (this.flags & 0x80) != 0 && this.target.isFactoryKind() || GameMode.isInLevelRange() || GameMode.isMissionMap() || GameMode.isGameBusy() || !this.isInsideTarget())) {
            this.drawHighlight();
            this.updateSprite();
            this.drawBar();
        }
    }

    /**
     * Passing true takes the full-entry branches, which reset the target, pick a guard point, or
     * choose a random animation.
     */
    public void setState4(final int n) {
        changeState2(n, true);
    }

    public void changeState2(final int state, final boolean b) {
        int n2 = 0;
        // The random value is drawn on every call, even for states that never use it.
        final int randomRange = GameUtil.randomRange(0, 100);
        switch (state) {
            case 0: {
                break;
            }
            case 1: {
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 12: {
                this.setFrame(20, 1, this.getAngle(), 0);
                break;
            }
            case 11: {
                this.stats[15] = GameUtil.randomRange(3000, 5000);
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 10: {
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 9: {
                if (b) {
                    this.resetTarget();
                    this.pickGuardPoint();
                }
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 14: {
                this.buildPath(this.posX, this.posY, this.stats[10], this.stats[11], 0);
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            // Falls through into case 2 on purpose, so state 13 shares state 2's frame after
            // clearing its target.
            case 13: {
                this.resetTarget();
            }
            case 2: {
                this.setFrame(15, -1, this.getAngle(), 0);
                break;
            }
            case 5: {
                if (b) {
                    // randomRange % 2 * 5 yields 0 or 5 and picks one of two animation rows.
                    n2 = randomRange % 2 * 5;
                    if (this.isKindSix()) {
                        n2 = 0;
                    }
                    this.setFrame(15 + n2, -1, this.getAngle(), 0);
                    break;
                }
                // Rounds the current frame down to a multiple of 5, so 17 becomes 15 and the
                // direction row is kept.
                this.setFrame(this.getSpriteX() - this.getSpriteX() % 5, -1, this.getAngle(), 0);
                break;
            }
            case 4: {
                this.resetTarget();
                if (this.isValidTarget(this.target) && this.target.type == 3 && (this.target.isTowerKind() || this.target.isAlarmKind())) {
                    if (this.isKindZero()) {
                        this.seekNearestUnit();
                        this.planAttack(this.target);
                    } else if (this.isValidTarget(this.backupTarget)) {
                        this.planAttack(this.backupTarget);
                    }
                }
                this.setFrame(0, -1, this.getAngle(), 0);
                break;
            }
            case 3: {
                if (b || this.isSpecialUnit()) {
                    n2 = this.getSpriteOffset();
                    this.stats[16] = 0;
                } else if (this.isSiegeKind()) {
                    n2 = 10;
                } else {
                    n2 = 5;
                }
                this.setFrame(25 + n2, 1, this.getAngle(), 0);
                break;
            }
            case 7: {
                if (b) {
                    n2 = this.getSpriteOffset();
                    this.stats[16] = 0;
                } else if (this.isSiegeKind()) {
                    n2 = 10;
                } else {
                    n2 = 5;
                }
                this.setFrame(25 + n2, 1, this.getAngle(), 0);
                break;
            }
            case 6: {
                n2 = randomRange % 2 * 5;
                this.setFrame(40 + n2, 1, this.getAngle(), 0);
                if (GameUtil.matchesMask(this.bounds)) {
                    if (this.isKindThree() || this.isKindSeven() || this.isKindFour()) {
                        Screens.showScreen(32);
                        break;
                    }
                    Screens.showScreen(33);
                    break;
                }
                break;
            }
            case 8: {
                n2 = randomRange % 2 * 5;
                this.setFrame(5 + n2, -1, GameUtil.randomRange(0, 7), 0);
                break;
            }
        }
        // prevState is updated only after the entry actions run, so code inside the switch still
        // sees the old state in this.state.
        this.prevState = this.state;
        this.state = state;
    }

    public void update2() {
        if (!this.isFrozen()) {
            // Timers and thinking run only in states other than 0 and 6, and only when
            // isGameplayActive() is false.
            if (!GameMode.isGameplayActive() && this.state != 0 && this.state != 6) {
                this.tickTimers();
                if (this.state != 11) {
                    this.updateThink();
                }
                checkHit(this);
            }
            if (!GameMode.isGameplayActive() && !this.isStopped() && this.isExhausted()) {
                this.retaliate();
                // stats[26] is set to 1000 after retaliating.
                this.stats[26] = 1000;
            }
        }
        switch (this.state) {
            case 0: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.updateSearch();
                break;
            }
            case 2: {
                this.updateMove2();
                break;
            }
            case 9: {
                this.updateGuard();
                break;
            }
            case 13: {
                this.updateApproach();
                break;
            }
            case 3: {
                this.updateFight();
                break;
            }
            case 5: {
                this.updateAttack2();
                break;
            }
            case 7: {
                this.updateRangedFight();
                break;
            }
            case 14: {
                this.updateReturn();
                break;
            }
            case 4: {
                this.updateCharge();
                break;
            }
            case 10: {
                this.updateRest();
                break;
            }
            case 12: {
                this.updateDrift();
                break;
            }
            case 11: {
                this.updatePatrol();
                break;
            }
            case 6: {
                this.updateDead();
                break;
            }
        }
        // Only the moving states 2, 5 and 9 update the grid cell.
        if (this.state == 2 || this.state == 5 || this.state == 9) {
            this.updateCell();
        }
        if (!GameMode.isGameplayActive() && this.state != 0 && this.state != 6) {
            this.decayCooldown();
            this.updateStunTimer();
            this.updateSlow();
            this.updateBlind();
            this.updateFrozen();
            this.updateSilence();
        }
        // Counts one unit of type stats[2] per update while flag 0x80 is set. stats[2] must be a
        // valid index into typeCounters.
        if ((this.flags & 0x80) != 0x0) {
            final int[] lu = World.typeCounters;
            final int n = this.stats[2];
            ++lu[n];
        }
    }

    public void seekNearestUnit() {
        if (!this.isKindZero()) {
            return;
        }
        if (this.isPlayerSide()) {
            return;
        }
        if (GameMode.isGameBusy()) {
            return;
        }
        if (this.isValidTarget(this.target)) {
            return;
        }
        this.resetTarget();
        Unit nearest = null;
        Unit unit = Unit.lists[1];
        int n = 0;
        while (unit != null) {
            if (unit.type == 3 && !unit.isSpecialState() && !unit.isTowerKind() && !unit.isAlarmKind() && !unit.isLocked() && !unit.isWallKind() && !unit.isTrapKind()) {
                // The first match is taken as the seed. A later unit replaces it only if strictly
                // closer, so on a tie the earlier unit in the list wins.
                if (n > 0) {
                    if (this.stepToward(nearest) > this.stepToward(unit)) {
                        nearest = unit;
                    }
                } else {
                    nearest = unit;
                }
                ++n;
            }
            unit = unit.nextUnit;
        }
        // setTarget runs only if still no valid target after the scan. If nothing matched, nearest
        // is null.
        if (!this.isValidTarget(this.target)) {
            this.setTarget(nearest);
        }
    }

    public static void initPool() {
        Unit.pool = new Unit[30];
        Unit.poolCount = 0;
    }

    public static void releasePool() {
        if (Unit.pool == null) {
            return;
        }
        for (int i = 0; i < Unit.pool.length; ++i) {
            Unit.pool[i] = null;
        }
        Unit.pool = null;
    }

    public static boolean isPooled(final Unit unit) {
        if (unit == null) {
            return false;
        }
        // Compares by identity, and only over the first poolCount slots.
        for (int i = 0; i < Unit.poolCount; ++i) {
            if (Unit.pool[i] == unit) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPoolFull() {
        return Unit.poolCount >= 50;
    }

    /**
     * The pool grows by exactly one slot when it is full, so every overflow copies the whole
     * array. A null unit is ignored and never takes a slot.
     */
    public static void addToPool(Unit unit) {
        if (unit == null) {
            return;
        } else if (poolCount < pool.length) {
            Unit units[] = pool;
            int size = poolCount;
            poolCount = size + 1;
            units[size] = unit;
        } else {
            Unit units[] = new Unit[pool.length + 1];
            Graphics2.copyArray(pool, 0, units, 0, pool.length);
            pool = units;
            pool[poolCount++] = unit;
        }
    }

    /**
     * Returns the first pooled unit whose stats[4] is not 1, so the lowest free index is reused
     * first. Returns null when every unit is in flight or the pool is empty.
     */
    public static Unit findInactive() {
        for (int i = 0; i < poolCount; i++) {
            Unit unit = pool[i];
            if (unit != null && !unit.isActive3()) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Spawns the impact effects at (x, y) in fixed point. Kinds 7 and 6 also leave a damaging area
     * sprite whose per-tick damage comes from the bullet power.
     */
    public void explode(int x, int y) {
        if (SaveManager.randomRange(0, 100) < 60 && target != null && target.type == 3) {
            int vx = 1;
            createSprite(x, y, 25, vx).setSpriteFrames(vx, 1);
        }
        int type = 0;
        if (isKindSeven()) {
            Unit linker = createSprite(x, y, 40, 0);
            linker.setSpriteFrames(0, 1);
            linker.setPriority(-10);
            if (isDisabled()) {
                type = 3000;
                linker.setLifetime(type);
                if (stats[18] >= 8) {
                    // Integer multiplier of 1.5: with power 400 and baseValue 2 the result is
                    // 400*150/200 = 300.
                    type = getPower() * 150 / (BaseConstants.baseValue * 100);
                } else {
                    type = getPower() / BaseConstants.baseValue;
                }
            } else if (isSpecialA()) {
                type = 6000;
                linker.setLifetime(type);
                // Multiplier of 1.75 applied to power over baseValue.
                type = getPower() * 175 / (BaseConstants.baseValue * 100);
            } else if (isSpecialB()) {
                type = 3000;
                linker.setLifetime(type);
                // Multiplier of 1.4 applied to power over baseValue.
                type = getPower() * 140 / (BaseConstants.baseValue * 100);
            } else {
                type = 3000;
                linker.setLifetime(type);
                type = getPower() / BaseConstants.baseValue;
            }
            // Integer division can round a low power down to 0, so the damage is kept at 1 or
            // more.
            if (type == 0) {
                type = 1;
            }
            linker.setSpeed(type);
            // The area sprite copies the bullet's side, which decides in updateChasers which units
            // it damages.
            linker.setChasing(isMirrored());
            int[] pixels = new int[4];
            MainGameCanvas.spriteSheets[40].getBounds(pixels, 0, 0, 0, 0, 0);
            // Scatter radius is a third of the sprite width, converted to fixed point before the
            // division so that precision is kept.
            pixels[2] = (pixels[2] - pixels[0] << Settings.threadPoolSize) / 3;
            pixels[3] = (pixels[3] - pixels[1] << Settings.threadPoolSize) / 3;
            for (int k = 0; k < 2; k++) {
                int rx = SaveManager.randomRange(x - pixels[2], x + pixels[2]);
                int ry = SaveManager.randomRange(y - pixels[3], y + pixels[3]);
                int vx = 1;
                Unit unit = createSprite(rx, ry, 20, vx);
                unit.setSpriteFrames(vx, -1);
                // The smoke pieces point at the area sprite, and update3 case 20 unlinks them once
                // that sprite is unindexed.
                unit.target = linker;
            }
        } else if (isKindSix()) {
            Unit linker = createSprite(x, y, 24, 8);
            linker.setSpriteFrames(8, 1);
            linker.setPriority(-10);
            type = getPower() / BaseConstants.baseValue;
            if (type == 0) {
                type = 1;
            }
            linker.setSpeed(type);
            linker.setChasing(isMirrored());
        }
    }

    /**
     * Tests every pooled bullet against one target and resolves only the first overlap. At most
     * one hit is processed per call, and the result is true when a hit happened.
     */
    public static boolean checkHit(Unit target) {
        if (target == null || poolCount == 0) {
            return false;
        }
        // The target's hit box must be rebuilt before comparing, since bounds is only refreshed by
        // rebuildPart.
        target.rebuildPart(3);
        for (int i = 0, type = 0; i < poolCount; i++) {
            Unit bullet = pool[i];
            // Skips bullets that are null, locked onto another unit, owned by the target's team or
            // already landed. It also skips side or kind mismatches: type 3 targets are only hit
            // by mirrored bullets that are not kind 8, and type 4 targets only by bullets whose
            // mirror flag equals their player side.
            if (bullet == null || bullet.target != null && bullet.target != target
                    && bullet.target != null || bullet.getOwnerId() == target.team || bullet.state == 2
                    || target.type == 3 && (!bullet.isMirrored() || bullet.isKindEight())
                    || target.type == 4 && target.isPlayerSide() != bullet.isMirrored()) {
                continue;
            }
            bullet.rebuildPart(3);
            // Arcing kinds 6 and 7 can only hit once their step counter reaches the final step, so
            // they pass over units while in flight.
            if ((bullet.isKindSix() || bullet.isKindSeven())
                    && bullet.stats[15] < bullet.stats[16]) {
                continue;
            }
            if (SaveManager.arraysEqual(bullet.bounds, target.bounds)) {
                // The bullet is marked landed before it explodes, so a later call in the same
                // frame skips it through the state check.
                bullet.setState2(2);
                bullet.explode(getCenterX(bullet.bounds), getCenterY(bullet.bounds));
                // The damage is credited to the unit whose id is stored as the owner in stats[5].
                // The hit still counts when that owner is gone, but then no damage is dealt.
                Unit unit = findById(1, bullet.stats[5]);
                if (isValidTarget(unit)) {
                    type = 0;
                    if (bullet.isKindEight()) {
                        type = 1;
                    }
                    unit.attackTarget(target, bullet.getPower(), type);
                    if (target.type == 4 && bullet.isKindFour()) {
                        target.setSlow(bullet.getPower() * 175 * 4 / 100);
                    }
                }
                if (SaveManager.matchesMask(target.bounds)) {
                    if (target.type == 4) {
                        if (bullet.isKindZero() || bullet.isKindOne() || bullet.isKindTwo() || bullet.isKindThree() || bullet.isKindFour() || bullet.isKindFive()) {
                            GameScreens.openHelp();
                        }
                    }
                    if (bullet.isKindSix() || bullet.isKindSeven()) {
                        if (GameScreens.isSlotActive(39)) {
                            GameScreens.playSound(39);
                        }
                        if (target.type == 4) {
                            GameScreens.openMenuA();
                        } else {
                            GameScreens.openPanel();
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    public static Unit create(int x, int y, int subtype) {
        int[] ai = new int[7];
        ai[0] = 5;
        ai[1] = nextIndex();
        // Rounds fixed point to whole tiles by adding half a unit before the shift. With a shift
        // of 8, x = 384 gives (384 + 128) >> 8 = 2.
        ai[2] = x + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[3] = y + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[6] = subtype;
        return parse(ai[0], ai);
    }

    /**
     * Reuses an inactive pooled bullet when one exists and creates a new one otherwise. Kinds 0 to
     * 7 fly a curve through a raised midpoint, and the other kinds fly straight at a fixed
     * velocity.
     */
    public static Unit launch(int fromX, int fromY, int toX, int toY, int sub, boolean notify) {
        Unit unit = findInactive();
        if (unit == null) {
            if (isPoolFull()) {
                Graphics2.log("Bullet number is full!");
            }
            unit = create(fromX, fromY, sub);
            addToPool(unit);
        } else {
            unit.posX = fromX;
            unit.posY = fromY;
        }
        unit.setKind(sub);
        unit.setPriority(1);
        unit.applyImage();
        unit.setActive(true);
        unit.setTarget(null);
        int angle = Graphics2.angleOf(toX - fromX, toY - fromY);
        if (unit.isKindZero() || unit.isKindOne() || unit.isKindTwo() || unit.isKindThree() || unit.isKindFour() || unit.isKindFive() || unit.isKindSix() || unit.isKindSeven()) {
            // curved flight through a raised midpoint
            unit.stats[9] = fromX;
            unit.stats[10] = fromY;
            // The control point sits halfway along x, above the higher of the two endpoints.
            unit.stats[11] = fromX + toX >> 1;
            int offset = -7680;
            if (unit.isKindZero() || unit.isKindOne() || unit.isKindTwo() || unit.isKindThree() || unit.isKindFour() || unit.isKindFive()) {
                // Kinds 0 to 5 arc half as high as kinds 6 and 7.
                offset = -3840;
            }
            int midY = (fromY >= toY ? toY : fromY) + offset;
            // Within these two angle bands the arc is flattened, with the midpoint at the higher
            // endpoint's height and no extra rise.
            if (angle >= 53 && angle <= 74 || angle >= 181 && angle <= 202) {
                midY = fromY >= toY ? toY : fromY;
            }
            unit.stats[12] = midY;
            unit.stats[13] = toX;
            unit.stats[14] = toY;
            unit.stats[15] = 0;
            int totalDistance = MainGameCanvas.calcTileDistance(fromX, fromY, toX, toY);
            // The step count is distance over per-frame speed, with a minimum of 1 so the division
            // in stepMoving is safe.
            unit.stats[16] = totalDistance / unit.getDamage2();
            if (unit.stats[16] == 0) {
                unit.stats[16] = 1;
            }
            if (unit.isKindSix() || unit.isKindSeven()) {
                // Kinds 6 and 7 get one more step, so their flight lasts one frame longer before
                // they can hit.
                unit.stats[16]++;
            }
            // Sets the initial facing toward the first curve point before the first move.
            unit.stepTrajectory();
            unit.setPhase(1);
        } else {
            int velX = unit.getDamage2() * Graphics2.cos(angle);
            int velY = unit.getDamage2() * Graphics2.sin(angle);
            unit.moveX = velX;
            unit.moveY = velY;
            unit.setAngle(angle);
            unit.setPhase(0);
        }
        if (notify) {
            if (unit.isKindZero() || unit.isKindOne() || unit.isKindTwo() || unit.isKindThree() || unit.isKindFour()) {
                GameScreens.openSettings();
            } else if (unit.isKindFive()) {
                GameScreens.openRecords();
            } else if (unit.isKindSix() || unit.isKindSeven()) {
                GameScreens.openScores();
            } else if (unit.isKindEight()) {
                GameScreens.showScreen(27);
            }
        }

        return unit;
    }

    /**
     * Per-frame travel distance for each kind, passed through scalePercent. Any kind outside 0 to
     * 8 gets a speed of 0, and launch would then divide by it.
     */
    public int getDamage2() {
        int base = 0;
        if (isKindZero() || isKindOne()) {
            base = 12;
        } else if (isKindTwo() || isKindThree() || isKindFour() || isKindFive()) {
            base = 15;
        } else if (isKindSix()) {
            base = 7;
        } else if (isKindSeven()) {
            base = 7;
        } else if (isKindEight()) {
            base = 7;
        }
        return ScreenFlow.scalePercent(base);
    }

    public void applyImage() {
        Sprite sheet = MainGameCanvas.spriteSheets[32];
        int frame = 2;
        if (isKindZero()) {
            frame = 0;
        } else if (isKindOne()) {
            frame = 0;
        } else if (isKindEight()) {
            frame = 7;
        } else if (isKindSix()) {
            frame = 5;
        } else if (isKindSeven()) {
            frame = 6;
        } else if (isKindFour()) {
            frame = 2;
        } else if (isKindThree()) {
            frame = 2;
        }
        bindSprite(32, frame, -1);
    }


    public void drawSprite() {
        ScreenFlow.setSelection(getAngle2());
        // Only kinds 0 to 5 pick a directional frame. The other kinds keep the frame that
        // applyImage bound.
        if (isKindTwo() || isKindZero() || isKindFive() || isKindOne() || isKindThree() || isKindFour()) {
            updateSprite(getAngle2());
        }
        updateSprite();
        ScreenFlow.setSelection(0);
    }

    public void setActive(boolean flag) {
        if (flag) {
            // stats[4] is the pool's in-use flag that findInactive reads, and activating always
            // restarts the state machine at 0.
            stats[4] = 1;
            setActive2(true);
            setState2(0);
        } else {
            stats[4] = 0;
            setActive2(false);
        }
    }

    public boolean isActive3() {
        return stats[4] == 1;
    }

    public int getOwnerId() {
        return stats[5];
    }

    public void setOwnerId(int ownerId) {
        stats[5] = ownerId;
    }

    public void setTypeCode(int typeCode, int subCode, int flags) {
        stats[17] = typeCode;
        stats[18] = subCode;
        stats[19] = flags;
    }

    public boolean isSpecialA() {
        return stats[17] == 3 && stats[18] == 4;
    }

    public boolean isDisabled() {
        return false;
    }

    public boolean isSpecialB() {
        return stats[17] == 4 && stats[18] == 35;
    }

    public boolean isMirrored() {
        return stats[7] == 1;
    }

    public void setMirrored(boolean mirrored) {
        stats[7] = mirrored ? 1 : 0;
    }



    public boolean isKindEight() {
        return getKind() == 8;
    }

    public void setKind(int kind) {
        stats[2] = kind;
    }

    public boolean isPhaseOne() {
        return getPhase() == 1;
    }

    public int getPhase() {
        return stats[3];
    }

    public void setPhase(int phase) {
        stats[3] = phase;
    }

    public void setAngle(int angle) {
        stats[6] = angle;
    }

    public int getAngle2() {
        return stats[6];
    }

    public void setPower(int power) {
        stats[8] = power;
    }

    public int getPower() {
        return stats[8];
    }

    /**
     * Aims the unit at the next curve point without moving it. Parameter t is step/total scaled to
     * curveScale.
     */
    public void stepTrajectory() {
        int step = stats[15] + 1;
        if (step <= stats[16]) {
            Graphics2.curvePoint(toTileX(stats[9]), toTileY(stats[10]), toTileX(stats[11]), toTileY(stats[12]), toTileX(stats[13]), toTileY(stats[14]), step * Graphics2.curveScale / stats[16]);
            int tx = fromTileX(Graphics2.curveX());
            int ty = fromTileY(Graphics2.curveY());
            setAngle(Graphics2.angleOf(tx - posX, ty - posY));
        }
    }

    public void stepWaiting() {
        setState2(1);
    }

    public void stepMoving() {
        if (isPhaseOne()) {
            // Uses a post-increment: with stats[16] = 3, the calls place points 1, 2 and 3, and
            // the fourth call explodes.
            if (stats[15]++ < stats[16]) {
                Graphics2.curvePoint(toTileX(stats[9]), toTileY(stats[10]), toTileX(stats[11]), toTileY(stats[12]), toTileX(stats[13]), toTileY(stats[14]), stats[15] * Graphics2.curveScale / stats[16]);
                pixelX = Graphics2.curveX();
                pixelY = Graphics2.curveY();
                syncPos();
                stepTrajectory();
            } else {
                // The bounds are rebuilt so that the explosion is centred on the final position.
                rebuildPart(3);
                explode(getCenterX(bounds), getCenterY(bounds));
                setState2(2);
            }
        } else {
            applyMove();
            int maxX = MainGameCanvas.mapWidth << Settings.threadPoolSize;
            int maxY = MainGameCanvas.mapHeight << Settings.threadPoolSize;
            // Straight shots land when they leave the map rectangle in fixed point or reach a cell
            // that isMapAt rejects.
            if (posX < 0 || posX > maxX || posY < 0 || posY > maxY || !isInMapAt(posX, posY)) {
                setState2(2);
            }
        }
    }

    /**
     * Depending on isPoolFull2, a landed unit is either kept and deactivated for reuse, or
     * unlinked.
     */
    public void stepLanded() {
        if (isPoolFull2(this)) {
            setActive(false);
        } else {
            unlink();
        }
    }

    /**
     * Keeps the previous state so that callers can tell which state a unit came from.
     */
    public void setState2(int newState) {
        switch (newState) {
        }
        prevState = state;
        state = newState;
    }

    public void step() {
        switch (state) {
            case 0:
                stepWaiting();
                break;
            case 1:
                stepMoving();
                break;
            case 2:
                stepLanded();
                break;
        }
    }

    /**
     * Maps an angle to one of four frames plus a mirror or rotate transform. The frame block
     * starts at 13 for kinds 2 to 5 and at 9 for the others, and the fallback frame is base.
     */
    public void updateSprite(int angle) {
        int offset;
        int base;
        if (isKindTwo() || isKindFive() || isKindFour() || isKindThree()) {
            offset = 13;
            base = 2;
        } else {
            offset = 9;
            base = 0;
        }
        if (angle > 250 && angle <= 280 || angle >= 0 && angle < 10) {
            sprite.setSpriteFrame(base, -1);
            sprite.setTransform(0);
        }
        if (angle > 10 && angle <= 20) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(0);
        } else if (angle > 20 && angle <= 40) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(0);
        } else if (angle > 40 && angle <= 60) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(0);
        } else if (angle > 60 && angle <= 80) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(0);
        } else if (angle > 80 && angle <= 95) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(5);
        } else if (angle > 95 && angle <= 110) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(5);
        } else if (angle > 110 && angle <= 125) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(5);
        } else if (angle > 125 && angle <= 140) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(5);
        } else if (angle > 140 && angle <= 155) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(3);
        } else if (angle > 155 && angle <= 170) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(3);
        } else if (angle > 170 && angle <= 185) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(3);
        } else if (angle > 185 && angle <= 195) {
            sprite.setSpriteFrame(offset + 3, -1);
            sprite.setTransform(3);
        } else if (angle > 195 && angle <= 220) {
            sprite.setSpriteFrame(offset, -1);
            sprite.setTransform(6);
        } else if (angle > 220 && angle <= 240) {
            sprite.setSpriteFrame(offset + 1, -1);
            sprite.setTransform(6);
        } else if (angle > 240 && angle <= 250) {
            sprite.setSpriteFrame(offset + 2, -1);
            sprite.setTransform(6);
        } else {
            sprite.setSpriteFrame(base, -1);
            sprite.setTransform(0);
        }
    }

    public void renderIfOnScreen() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            updateSprite();
        }
    }

    public void updateVisibility() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            if (ScreenFlow.isDisabled()) {
                int layer = sprite.getFrameIndex();
                int x = getMap().getFrameWidth(layer);
                int y = getMap().getFrameHeight(layer);
                if (x < 100 && y < 100) {
                    setFlag4(true);
                }
            } else {
                setFlag4(false);
            }
        }
    }


    /**
     * Builds a type 7 effect record at the rounded tile of (fromX, fromY), with the same half-unit
     * rounding as create.
     */
    public static Unit createSprite(int fromX, int fromY, int spriteIdx, int offset) {
        int[] ai = new int[6];
        ai[0] = 7;
        ai[1] = nextIndex();
        ai[2] = fromX + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[3] = fromY + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize;
        ai[4] = spriteIdx;
        ai[5] = offset;
        return parse(ai[0], ai);
    }

    /**
     * Weapon indexes 0 to 5 map to offsets in sheet 24, and mapIndex reverses this mapping. Any
     * other index spawns nothing but is still counted in the stat.
     */
    public static void fireWeapon(int x, int y, int weaponIdx) {
        int spriteIdx = -1;
        int offset = 0;
        switch (weaponIdx) {
            case 0: // '\0'
                spriteIdx = 24;
                offset = 4;
                break;

            case 1: // '\001'
                spriteIdx = 24;
                offset = 2;
                break;

            case 2: // '\002'
                spriteIdx = 24;
                offset = 5;
                break;

            case 3: // '\003'
                spriteIdx = 24;
                offset = 3;
                break;

            case 4: // '\004'
                spriteIdx = 24;
                offset = 6;
                break;

            case 5: // '\005'
                spriteIdx = 24;
                offset = 7;
                break;
        }
        if (spriteIdx != -1 && offset != -1) {
            Unit unit = createSprite(x, y, spriteIdx, offset);
            unit.setSpriteFrames(offset, 1);
            if (weaponIdx == 5) {
                unit.activeEffect = unit.getFrame(MainGameCanvas.spriteSheets[spriteIdx], unit.activeEffect, 7, 1);
            }
            GameFlowController.recordUnitSpawn(unit);
        }
        LevelLoader.addSlotValue(5, 1);
        if (weaponIdx == 4) {
            GameScreens.showScreen(27);
        } else {
            GameScreens.showScreen(26);
        }
    }

    /**
     * Inverse of fireWeapon: (24, offset 4) gives 0, and (24, 7) gives 5. Unknown pairs return 0.
     */
    public static int mapIndex(int spriteIdx, int offset) {
        switch (spriteIdx) {
            case 24: // '\030'
                switch (offset) {
                    case 4: // '\004'
                        return 0;

                    case 2: // '\002'
                        return 1;

                    case 5: // '\005'
                        return 2;

                    case 3: // '\003'
                        return 3;

                    case 6: // '\006'
                        return 4;

                    case 7: // '\007'
                        return 5;
                }
                // fall through

            default:
                return 0;
        }
    }

    /**
     * Only sheet 24 effects can hit, and which units they hit depends on the weapon value from
     * getOwnerId2. Every case here has a matching branch in applyEffect.
     */
    public boolean canHit(Unit target) {
        boolean canHit = false;
        switch (stats[0]) {
            case 24:
                switch (getOwnerId2()) {
                    case 2: // '\002'
                        canHit = target.type == 4 && !target.isPlayerSide();
                        break;

                    case 3: // '\003'
                        canHit = target.type == 4 && target.isPlayerSide();
                        break;

                    case 6: // '\006'
                        canHit = target.type == 4 && !target.isPlayerSide();
                        break;

                    case 5: // '\005'
                        canHit = target.type == 3 && target.isMobile();
                        break;

                    case 4: // '\004'
                        canHit = target.type == 4 && target.isPlayerSide();
                        break;

                    case 7: // '\007'
                        canHit = target.type == 3 || target.type == 4 && target.isPlayerSide();
                        break;
                }
                break;
        }

        return canHit;
    }

    public void applyEffect(Unit target) {
        switch (stats[0]) {
            case 24: // '\030'
                switch (getOwnerId2()) {
                    case 2: // '\002'
                        target.setBlind(15000);
                        break;

                    case 3: // '\003'
                        target.setSlow(25);
                        break;

                    case 6: // '\006'
                        target.setDelay(target.getDamage());
                        target.silence(10000);
                        break;

                    case 5: // '\005'
                        target.startTimerB(10000);
                        break;

                    case 4: // '\004'
                        target.freeze(10000);
                        break;

                    case 7: // '\007'
                        // Type 3 units and type 4 units take this damage and hold through
                        // different calls.
                        if (target.type == 3) {
                            target.applyDamage(120, 1);
                            target.setTimerA(80);
                        } else {
                            target.takeDamage(null, 120, -1);
                            target.setStun(80);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Runs only while the sprite's y is 0 or less, and tests overlap through areaA, which is
     * rebuilt on both sides before each compare.
     */
    public void updateTargets() {
        if (getSpriteY() > 0) {
            return;
        }
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (canHit(unit)) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    applyEffect(unit);
                }
            }
        }
    }

    /**
     * A chasing sprite damages type 3 units and player side type 4 units. A non-chasing sprite
     * damages only enemy type 4 units. The damage each frame equals getSpeed.
     */
    public void updateChasers() {
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            boolean chase = isChasing() && unit.type == 3 || isChasing() && unit.type == 4 && unit.isPlayerSide();
            boolean hitEnemy = !isChasing() && unit.type == 4 && !unit.isPlayerSide();
            if (chase || hitEnemy) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    if (unit.type == 4) {
                        unit.takeDamage(null, getSpeed(), -1);
                    } else if (unit.type == 3) {
                        unit.applyDamage(getSpeed(), 2);
                    }
                }
            }
        }
    }

    public void updateLockOn() {
        if (getSpriteY() > 0) {
            return;
        }
        for (Unit unit = Unit.lists[1]; unit != null; unit = unit.nextUnit) {
            if (unit.type == 4 && !unit.isPlayerSide()) {
                unit.rebuildPart(0);
                rebuildPart(0);
                if (SaveManager.arraysEqual(areaA, unit.areaA)) {
                    unit.takeDamage(null, getSpeed(), -1);
                }
            }
        }
    }

    public boolean isChasing() {
        return stats[10] == 1;
    }

    public void setChasing(boolean flag) {
        stats[10] = flag ? 1 : 0;
    }

    public int getSpeed() {
        return stats[9];
    }

    public void setSpeed(int speed) {
        stats[9] = speed;
    }

    public void setLifetime(int lifetime) {
        stats[2] = lifetime;
    }

    /**
     * Counts down by frameMillis each frame. A 3000 lifetime at 50 ms frames expires on the 60th
     * tick.
     */
    public boolean tickLifetime() {
        stats[2] -= Graphics2.frameTime;
        if (stats[2] <= 0) {
            return true;
        }
        return false;
    }

    public void renderIfShown() {
        if (!MainGameCanvas.overlayActive || MainGameCanvas.drawUnderOverlay) {
            updateSprite();
        }
    }

    /**
     * Per-frame behaviour of effect sprites, chosen by the sprite sheet index in stats[0].
     */
    public void update3() {
        switch (stats[0]) {
            case 20: // '\024'
                if (target.isUnindexed()) {
                    unlink();
                }
                break;

            case 22: // '\026'
            case 23: // '\027'
                // Arc sprites store the curve points in stats[3..8] and advance one step of
                // TimeLimits.TIME_LIMIT each frame.
                if (++stats[2] <= TimeLimits.TIME_LIMIT) {
                    Graphics2.curvePoint(toTileX(stats[3]), toTileY(stats[4]), toTileX(stats[5]), toTileY(stats[6]), toTileX(stats[7]), toTileY(stats[8]), stats[2] * Graphics2.curveScale / TimeLimits.TIME_LIMIT);
                    pixelX = Graphics2.curveX();
                    pixelY = Graphics2.curveY();
                    syncPos();
                } else {
                    unlink();
                }
                break;

            // Sheet 24 applies its effects every frame until it is placed. Weapon 8 also deals
            // chaser damage.
            case 24: // '\030'
                updateTargets();
                if (getOwnerId2() == 8) {
                    updateChasers();
                }
                // falls through to the placement check
            case 25: // '\031'
                if (isSpritePlaced()) {
                    unlink();
                }
                break;

            case 32: // ' '
                updateLockOn();
                if (isSpritePlaced()) {
                    unlink();
                }
                break;

            case 40: // '('
                updateChasers();
                if (stats[0] == 40) {
                    if (tickLifetime()) {
                        unlink();
                    }
                } else if (isSpritePlaced()) {
                    unlink();
                }
                break;
        }
    }

    // ------------------------------------------------------------------
    // Names under which the callers reach the members above
    // ------------------------------------------------------------------

    static boolean placementMode;
    static boolean selectMode;
    static int menuX;
    static int menuY;
    static int lostCount;
    static Unit targetUnit;
    static Unit hoverUnit;
    // The stats array, under the name the flow, logic and level code read it by
    int[] attributes;

    /**
     * Placement mode is on while a unit may be put down on the map.
     */
    public static void setPlacementMode(boolean flag) {
        placementMode = flag;
    }

    /**
     * Select mode shows the action menu of the selected unit.
     */
    public static void setSelectMode(boolean flag) {
        selectMode = flag;
    }

    public static boolean isSelectMode() {
        return selectMode;
    }

    public static void setMenuPosition(int x, int y) {
        menuX = x;
        menuY = y;
    }

    /**
     * Drops the selection and the cursor sprite that marks it.
     */
    public static void resetSelection() {
        selectedUnit = null;
        releaseCursorSprite();
    }

    public static void clearUnits() {
        clearAll();
    }

    /**
     * Fresh lists for a level. The sprite tables the pieces name are all the sprite cache that
     * the sprite requests fill, indexed by sprite id; units are drawn over the whole screen.
     */
    public static void initUnits() {
        initLists();
        MainGameCanvas.screenTilesW = Graphics2.getScreenWidth();
        MainGameCanvas.screenTilesH = Graphics2.getScreenHeight();
        MainGameCanvas.overlayRenderer = MainGameCanvas.fonts[0];
        MainGameCanvas.sheets = Game.spriteCache;
        MainGameCanvas.effectSprites = Game.spriteCache;
        MainGameCanvas.iconSprites = Game.spriteCache;
        MainGameCanvas.objectSprites = Game.spriteCache;
        MainGameCanvas.spriteSheets = Game.spriteCache;
    }

    public static void loadLevelUnits(byte[] data) {
        loadAll(data);
    }

    public static void spawnFromData(byte[] data, int unitType1, int unitType2) {
        loadUnits(data, unitType1, unitType2);
    }

    public static void setupOpponent() {
        scatterUnits();
    }

    public static void finishLevelSetup() {
        initAll();
    }

    public static void releaseAll() {
        cleanupAll();
    }

    public static void resetEffects() {
        clearEffects();
    }

    public static void refreshPositions() {
        rescaleLists();
    }

    /**
     * Camera lead per step of facing, one tile width.
     */
    public static int getViewOffset() {
        return tileWidth();
    }

    /**
     * 1 while moving right, -1 while moving left, 0 otherwise.
     */
    public int getFacing() {
        if (moveX > 0) {
            return 1;
        }
        return moveX < 0 ? -1 : 0;
    }

    public int facing() {
        return getFacing();
    }

    public static Unit findUnit(int listNr, int id) {
        return findUnitById(listNr, id);
    }

    public static Unit findById(int listNr, int id) {
        return findUnitById(listNr, id);
    }

    public Unit getTableEntry(int listNr, int id) {
        return findUnitById(listNr, id);
    }

    public static Unit findUnitOfType(int dataId) {
        return findByKind(dataId);
    }

    public static Unit findByType(int dataId) {
        return findByKind(dataId);
    }

    public static int countUnitsOfType(int dataId) {
        return countOfKind(dataId);
    }

    public static Unit findClosestReady() {
        return findClosestToFinish();
    }

    public static Unit findBusy() {
        return findClosestToFinish();
    }

    public static Unit spawnForOwner(int type, int ownerId) {
        return spawnWithTarget(type, ownerId);
    }

    public static Unit spawn(int x, int y, int type, int side) {
        return spawnUnit(x, y, type, side);
    }

    public static void spawnStructure(int x, int y, int weaponIdx) {
        fireWeapon(x, y, weaponIdx);
    }

    public static void castSpell(int x, int y, int weaponIdx) {
        fireWeapon(x, y, weaponIdx);
    }

    public static int getUnitKind(int spriteIdx, int offset) {
        return mapIndex(spriteIdx, offset);
    }

    public static void deployStock(int type) {
        retrieveCarrier(type);
    }

    public static void deployReserve(int type) {
        promoteCarrier(type);
    }

    public static void train(int type) {
        promoteCarrier(type);
    }

    /**
     * Starting an upgrade sends a worker to the unit.
     */
    public static void startUpgrade(Unit unit) {
        spawnHelper(unit);
    }

    public static void renderUnits(boolean showAfter) {
        rebuildGrid(showAfter);
    }

    // Map and tile conversions

    public static int columnOf(int x, int y) {
        return toIsoTileX(x, y);
    }

    public static int rowOf(int x, int y) {
        return toIsoTileY(x, y);
    }

    public static int cellXOf(int x, int y) {
        return toIsoTileX(x, y);
    }

    public static int cellYOf(int x, int y) {
        return toIsoTileY(x, y);
    }

    public static int columns() {
        return mapWidth();
    }

    public static int getMapColumns() {
        return mapWidth();
    }

    public static int getMapRows() {
        return mapHeight();
    }

    public static int gridWidth() {
        return mapWidth();
    }

    public static int gridHeight() {
        return mapHeight();
    }

    public static int getMapOffsetX() {
        return tilePixelWidth();
    }

    public static int cellWidth() {
        return tileWidth();
    }

    public static int cellHeight() {
        return tileHeight();
    }

    public static int toCellX(int x) {
        return fromTileX(x);
    }

    public static int toCellY(int y) {
        return fromTileY(y);
    }

    public static int cellToX(int index) {
        return indexToPixelX(index);
    }

    public static int cellToY(int index) {
        return indexToPixelY(index);
    }

    public static int isTileInView(int x) {
        return toTileX(x);
    }

    public static int isTileRowInView(int y) {
        return toTileY(y);
    }

    public static int toScreenY(int y) {
        return toTileY(y);
    }

    public static int getTileX(int x) {
        return toTileX(x);
    }

    public static int getTileY(int y) {
        return toTileY(y);
    }

    public static int getTileX(int tileX, int tileY) {
        return tileToPixelX(tileX, tileY);
    }

    public static int getTileY(int tileX, int tileY) {
        return tileToPixelY(tileX, tileY);
    }

    public int getTileX() {
        return toIsoTileX(posX, posY);
    }

    public int getTileY() {
        return toIsoTileY(posX, posY);
    }

    public static int getGrid(int cellX, int cellY) {
        return gridAt(cellX, cellY);
    }

    public static int tileTypeAt(int col, int row) {
        return getTile(col, row);
    }

    public static boolean isAreaFree(int col, int row, int width, int height) {
        return isAreaBuildable(col, row, width, height);
    }

    public static boolean isBlocked(int x, int y) {
        return isFreeAt(x, y);
    }

    public static boolean isEmptyRect(int x, int y) {
        return isFreeAt(x, y);
    }

    /**
     * A position is buildable when its tile carries bit 1.
     */
    public static boolean isBuildable(int x, int y) {
        return (getTileAt(x, y) & 1) != 0;
    }

    /**
     * A position is occupied when a type 3 unit stands on its tile.
     */
    public static boolean isOccupied(int x, int y) {
        return findAt(toIsoTileX(x, y), toIsoTileY(x, y)) != null;
    }

    public static Unit unitAt(int tileX, int tileY) {
        return findAt(tileX, tileY);
    }

    public static boolean isPointVisible(int col, int row, int width, int height, int offsetX, int offsetY) {
        return isOnScreen(col, row, width, height, offsetX, offsetY);
    }

    public static int rectCenterX(int[] bounds) {
        return getCenterX(bounds);
    }

    public static int rectCenterY(int[] bounds) {
        return getCenterY(bounds);
    }

    public static int rectWidth(int[] bounds) {
        return getWidth(bounds);
    }

    public static int rectHeight(int[] bounds) {
        return getHeight(bounds);
    }

    public static int addFlag(int i, int j) {
        return orBits(i, j);
    }

    public void addFlag(int i) {
        setFlag(i);
    }

    public void addFlags(int i) {
        setFlag(i);
    }

    public void applyFlags(int i) {
        setFlag(i);
    }

    /**
     * The select flag 16 of the selected unit, as 1 or 0.
     */
    public static int getFlag(int flag) {
        return selectedUnit != null && (selectedUnit.flags & flag) != 0 ? 1 : 0;
    }

    // Per-frame passes over the lists

    public static void drawAll() {
        renderAll();
    }

    public static void drawEdges() {
        drawGrid();
    }

    public static void redrawAll(boolean flash) {
        drawAllFootprints(flash);
    }

    public static void refreshCursor() {
        updateCursor();
    }

    public static void processPendingAction() {
        handleRelease();
    }

    public static void cleanup(int lid) {
        resortList(lid);
    }

    public static void sortAll() {
        updateAllActors();
    }

    public static void updateVisible() {
        spawnObstacles();
    }

    public static boolean isCursorAnimated() {
        return isGridActive();
    }

    public static void computeBounds(Sprite map, int[] bounds, int x, int y, int posX, int posY, int n) {
        fillBounds(map, bounds, x, y, posX, posY, n);
    }

    public static void updateCursorFor(Unit unit) {
        drawCursor(unit);
    }

    public static void removeReferences(Unit unit) {
        removeUnit(unit);
    }

    // Steps of initAll

    public static void initSlots() {
        spawnInitialUnits();
    }

    public static void initPaths() {
        initPathGrid();
    }

    public static void initNeighbors() {
        initGrid();
    }

    public static void resetGrid() {
        rebuildGrid(false);
    }

    public static void initDecorations() {
        updateAllWalls();
    }

    public static void initEffects() {
        initPool();
    }

    public static void resetLists(int lid) {
        resortList(lid);
    }

    public static void onBaseLoaded() {
        resizeMap();
    }

    // Moving and placing a unit

    public boolean canPlace(int x, int y) {
        return canOccupy(x, y);
    }

    public boolean canPlaceAt(int tileX, int tileY) {
        return canMoveToTile(tileX, tileY);
    }

    public void commitMove() {
        startMove();
    }

    public void handleTouch(boolean confirm) {
        finishMove(confirm);
    }

    public boolean isBeingPlaced() {
        return isGuarded();
    }

    public void setBeingPlaced(boolean flag) {
        setGuarded(flag);
    }

    public boolean isStored() {
        return isGuarded();
    }

    public boolean isDefeatedFlag() {
        return isGuarded();
    }

    public void cancelPlacement() {
        unlink();
    }

    public void moveFrom(int x, int y, int value) {
        drawTile(x, y, value);
    }

    public void onSpawned() {
        drawSelectionMarker();
    }

    public void onSpecialPlaced() {
        updateAllWalls();
    }

    public Unit findNeighbor() {
        return selectNext();
    }

    public void setPlaced(boolean flag) {
        setSelected(flag);
    }

    public void setStage(int newState) {
        setState3(newState);
    }

    public void setStatus(int newState) {
        setState3(newState);
    }

    public void snapToGrid() {
        snapToTile();
    }

    public void updateDepth() {
        resortList(index);
    }

    public void updatePixelPosition() {
        syncTile();
    }

    public void updateScreenPosition() {
        syncTile();
    }

    public void onRelocated() {
        updateCell();
    }

    public void setRefresh(boolean flag) {
        setFlag8192(flag);
    }

    public void setModified(boolean flag) {
        setFlag8192(flag);
    }

    public void setUpgrading(boolean flag) {
        setFlag8192(flag);
    }

    public boolean isPinned() {
        return isFlag512Set();
    }

    public boolean isDragging() {
        return isFlag512Set();
    }

    public boolean followsFocus() {
        return isFlag512Set();
    }

    public boolean isFixed() {
        return isLocked();
    }

    public boolean isImmovable() {
        return isLocked();
    }

    public boolean isAttached() {
        return isLocked();
    }

    public boolean isReleased() {
        return isLocked();
    }

    public void setAttached(boolean flag) {
        setGuarded(flag);
    }

    public void detach() {
        setGuarded(false);
    }

    public boolean isDecoration() {
        return isLocked();
    }

    public Sprite getSheet() {
        return getMap();
    }

    /**
     * Refreshes the tagged rectangle 0 (placed) or 1 (preview) of the sprite.
     */
    public void updateBounds(int index) {
        if (index == 0) {
            placedRect = SaveManager.ensureArray(placedRect, 4);
            updateBounds(0, placedRect);
        } else {
            previewRect = SaveManager.ensureArray(previewRect, 4);
            updateBounds(1, previewRect);
        }
    }

    public boolean hitTest(int[] rect) {
        return MainGameCanvas.hitTestRect(3, rect[0], rect[1], getWidth(rect), getHeight(rect));
    }

    // Flags and drawing

    public boolean isFlag4Set() {
        return isHidden();
    }

    public void setFlag4(boolean flag) {
        setHidden(flag);
    }

    public boolean isFlag8Clear() {
        return isDrawable();
    }

    public boolean isFlag16Clear() {
        return isInteractive();
    }

    public boolean isPositionDirty() {
        return isFlag4096Set();
    }

    /** A selected defence (shop category 2, but the war camp) shows its range. */
    public boolean showsRange() {
        return isFlag64Set() && ShopScreen.getItemType(stats[0]) == 2 && !isScoutKind();
    }

    public boolean hasMarker() {
        return isHighlighted();
    }

    public void setEnabled(boolean flag) {
        setVisible(flag);
    }

    public void setActive2(boolean flag) {
        setVisible(flag);
    }

    public boolean hasActiveAnimation() {
        return !isSpritePlaced();
    }

    public boolean isSpriteReady() {
        return isSpritePlaced();
    }

    public int getSpriteFrame() {
        return getSpriteX();
    }

    public int getExtras() {
        return getSpriteX();
    }

    public void setAnimation(int i, int j) {
        setSpriteFrame(i, j);
    }

    public void playAnimation(int frame, int loops, int variant, int mode) {
        setFrame(frame, loops, variant, mode);
    }

    public void onPlaced() {
        drawEffects();
    }

    public void drawAttachments() {
        drawRangeCircles();
    }

    public void drawEffect() {
        drawSprite();
    }

    public void drawEffect(Sprite2 sprite, int x, int y, int transform) {
        drawSprite(sprite, x, y, transform);
    }

    public void drawAnchoredEffect(Sprite2 sprite, int x, int y, int transform, boolean clip) {
        drawSprite(sprite, x, y, transform, clip);
    }

    public void drawHighlight() {
        drawMarker();
    }

    public void drawBar() {
        drawDamageBar();
    }

    public boolean isCollectBubble(Sprite2 sprite) {
        return isSpriteOfType23(sprite);
    }

    public boolean isAlertBubble(Sprite2 sprite) {
        return matchesType22(sprite);
    }

    public boolean isStatusBubble(Sprite2 sprite) {
        return isSpriteOfType20(sprite);
    }

    public boolean isCornerEffect(Sprite2 sprite) {
        return isIdleState(sprite);
    }

    public boolean isHighIcon(Sprite2 sprite) {
        return isOpenState(sprite);
    }

    public boolean isMidIcon(Sprite2 sprite) {
        return canInteract(sprite);
    }

    public boolean isCenterIcon(Sprite2 sprite) {
        return isSpriteNone(sprite);
    }

    public boolean isWide() {
        return isAlertHigh();
    }

    public boolean isTall() {
        return isAlertLow();
    }

    public boolean hasRaisedTop() {
        return isAlertHigh();
    }

    public int getWidthCells() {
        return getWidth();
    }

    public int getHeightCells() {
        return getHeight();
    }

    public int getFootprintWidth() {
        return getWidth();
    }

    public int getFootprintHeight() {
        return getHeight();
    }

    public int footprint() {
        return getWidth();
    }

    public boolean occupiesCell(int cellX, int cellY) {
        return containsTile(cellX, cellY);
    }

    public void updateArea(int index) {
        rebuildPart(index);
    }

    // States, timers and counters

    public boolean isUpgrading() {
        return isActive2();
    }

    public boolean isBusy() {
        return isActive2();
    }

    public boolean isConstructing() {
        return hasState(1);
    }

    public boolean isIdle() {
        return hasState(4);
    }

    public boolean isInBattle() {
        return isDefeated();
    }

    public boolean isDead() {
        return isSpecialState();
    }

    public boolean isPendingRemoval() {
        return !isValidTarget(this);
    }

    public boolean isDestroyed() {
        return !isValidTarget(this);
    }

    public boolean isKilled() {
        return !isValidTarget(this);
    }

    public boolean isFinished() {
        return !isValidTarget(this);
    }

    public boolean isAlive() {
        return isValidTarget(this);
    }

    public boolean isRemoved() {
        return isDecaying();
    }

    public boolean isUnindexed() {
        return index == -1;
    }

    public boolean isPoolFull2(Unit unit) {
        return isPooled(unit);
    }

    public int getTotalSeconds() {
        return getActionDuration();
    }

    public int workTotal() {
        return getActionDuration();
    }

    public int workDone() {
        return getElapsedSeconds();
    }

    public void resetWork() {
        resetTimer();
    }

    /**
     * Starts an upgrade: the action timer begins again and the unit enters state 2.
     */
    public void activate() {
        resetTimer();
        setState3(2);
    }

    public void stepCountdown() {
        decayTimer();
    }

    public void updateBonus() {
        decayTimer();
    }

    public void setTimer(int idx, int val) {
        setAttribute(idx, val);
    }

    public boolean canAct() {
        return isReadyToAttack();
    }

    public void endRound() {
        checkDetectionTrigger();
    }

    public void tryAutoMove() {
        autoStartMove();
    }

    public void checkDragStart() {
        handlePress();
    }

    public void checkReleaseMove() {
        handleTap();
    }

    public void updateMobile() {
        update2();
    }

    public void updateProduction() {
        update3();
    }

    public void setReady(boolean force, boolean notifyFull) {
        collect(force, notifyFull);
    }

    public void resetCollection() {
        updateNavTarget();
    }

    public void notifyRemoved(Unit unit) {
        spawnHelper(unit);
    }

    public void clearTargetCell() {
        addNeighborsToQueue();
    }

    public void dropLoot() {
        rollReward();
    }

    public void spawnDeathEffect(int x, int y, int frame) {
        createSprite(x, y, 25, frame).setSpriteFrames(frame, 1);
    }

    public void pickGuardPoint() {
        wanderNearTarget();
    }

    public boolean isInGuardRange() {
        return isCursorInside();
    }

    public void setFacing(int bonus) {
        setBonus(bonus);
    }

    public int buildingDistance(Unit unit) {
        return stepToward(unit);
    }

    public int buildingPathDistance(Unit unit) {
        return stepTowardCached(unit);
    }

    // Kinds, as each caller names them

    public boolean isSpecial() {
        return isTowerKind();
    }

    public boolean isWall() {
        return isTowerKind();
    }

    public boolean isLeveledBuilding() {
        return isTowerKind();
    }

    public boolean isGuardedType() {
        return isTowerKind();
    }

    public boolean isObstacle() {
        return isWallKind();
    }

    public boolean isWideBuilding() {
        return isSpawnKind();
    }

    /** The headquarters: kind 5, with its own table (/5 11), 5 x 4 cells, storing both resources. */
    public boolean isMainUnit() {
        return isSpawnKind();
    }

    public boolean isStorage() {
        return isSpawnKind();
    }

    public boolean isTrackingBoth() {
        return isSpawnKind();
    }

    public boolean usesCostTable() {
        return isSpawnKind();
    }

    public boolean isBackground() {
        return isTrapKind();
    }

    public boolean isSideA() {
        return isFootKind();
    }

    public boolean isKindA() {
        return isFootKind();
    }

    public boolean isHealer() {
        return isFootKind();
    }

    public boolean isTrackingX() {
        return isFootKind();
    }

    public boolean isSideB() {
        return isMountedKind();
    }

    public boolean isKindB() {
        return isMountedKind();
    }

    public boolean isCollector() {
        return isMountedKind();
    }

    public boolean isTrackingY() {
        return isMountedKind();
    }

    public boolean isUpgradable() {
        return isRepairKind();
    }

    public boolean isPrimaryCollector() {
        return isRepairKind();
    }

    public boolean isFarm() {
        return isRepairKind();
    }

    public boolean isAnchoredX() {
        return isRepairKind();
    }

    public boolean isTraining() {
        return isRepairKind();
    }

    public boolean isSecondaryCollector() {
        return isTollKind();
    }

    public boolean isSpawnerKind() {
        return isTollKind();
    }

    public boolean isWell() {
        return isTollKind();
    }

    public boolean isAnchoredY() {
        return isTollKind();
    }

    public boolean isQueued() {
        return isTollKind();
    }

    // GameLogic's building screens: barracks (kind 2) 20, camp (16) 21, war camp (9) 29, laboratory (3)
    // 28. ScreenFlow's details: its laboratory is the barracks, its workshop the laboratory.
    public boolean isTower() {
        return isDepotKind();
    }

    public boolean isProducer() {
        return isDepotKind();
    }

    public boolean isBarracks() {
        return isWorkerOrHome();
    }

    public boolean isHero() {
        return isFactoryKind();
    }

    public boolean isLaboratory() {
        return isDepotKind();
    }

    public boolean isMine() {
        return isScoutKind();
    }

    public boolean isGate() {
        return isTimedKind();
    }

    public boolean isWorkshop() {
        return isTimedKind();
    }

    public boolean isArmoredKind() {
        return isHeadquarters();
    }

    public boolean isCavalryKind() {
        return isMountedKind();
    }

    public boolean hasVariants() {
        return isWorkerKind();
    }

    public boolean isAtMaxCount() {
        return isKindFive();
    }

    public boolean isAutoMode() {
        return isFlag128Set();
    }

    public boolean isSpecialUnit() {
        return isFlag128Set();
    }

    public boolean hasLongShot() {
        return isEliteKind();
    }

    public boolean hasBoostItem() {
        return isEliteKind();
    }

    public boolean isBoostActive() {
        return isDecaying();
    }

    // Values, as each caller names them

    public int getValue() {
        return getLevel();
    }

    public int level() {
        return getLevel();
    }

    public int getRank() {
        return getLevel();
    }

    public int getMaxLevel() {
        return getRange();
    }

    public int maxLevel() {
        return getRange();
    }

    public int getHealth() {
        return getPrice();
    }

    public int health() {
        return getPrice();
    }

    public int getMaxHealth() {
        return computeBuildTime();
    }

    public int maxHealth() {
        return computeBuildTime();
    }

    public int storedAmount() {
        return getStock();
    }

    public int capacity(int resource) {
        return getYieldFor(resource);
    }

    public int capacityFor(int resource) {
        return getYieldFor(resource);
    }

    public int productionFor(int resource) {
        return getYieldFor(resource);
    }

    public int getTrackTarget(int resource) {
        return getYieldFor(resource);
    }

    public int unlockAt(int levelIndex) {
        return computeYield(levelIndex);
    }

    public int getStrength() {
        return getAttackRange();
    }

    public int getSightWidth() {
        return getRangeRadius();
    }

    public int getDefenceRange() {
        return getCooldown();
    }

    public int getDefaultFrame() {
        return getSpriteIndex2();
    }

    public int getSubType() {
        return getKind();
    }

    public int getCargo(int idx) {
        return getAttribute(idx);
    }

    public int getOwner() {
        return getAttribute(1);
    }

    public int getOwnerId2() {
        return getAttribute(1);
    }
}
