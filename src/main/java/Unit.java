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
    Movement movement;
    Unit leader;
    Unit follower;
    static int indexCount;
    static int[] rectBuffer;
    static int[] spareBuffer;
    static GameData gameData;
    static Unit mainUnit;
    static Sprite2 cursorSprite;
    static Unit selectedUnit;
    static int savedFrame;
    static int savedCell;
    static int savedX;
    static int savedY;
    static Unit[] unitPool;
    static int poolSize;
    static int unitCount;
    static int poolIndex;
    static boolean releasePending;
    static Unit[] allUnits;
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
              Game.baseUnit = unit;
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
     * Walks the list headed at allUnits[1]; with an empty list or only negative teams indexCount
     * becomes 1.
     */
    public static void computeMaxIndex()
    {
      Unit unit = allUnits[1];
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
    return directionIndex(Platform.angle(i, j));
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
     * Selecting a unit deselects every unit of another team in the list at allUnits[1]; units that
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
        for(unit = allUnits[1]; unit != null; unit = unit.nextUnit)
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
          x = savedX;
          y = savedY;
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
          x = savedX;
          y = savedY;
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
        Hud.refresh();
      } else
      {
        // 12288 is 4096 plus 8192, so clearing clears both bits.
        clearFlag(12288);
        Hud.refresh();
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
      SpriteSheet sheet = Game.sheets[13];
      int i = 14;
      if(type == 4 && !GameMode.canBuild() && hasMarker())
      {
        Renderer.pushClip();
        sheet.drawFrame(Platform.graphics, i, pixelX, pixelY, 0);
        Renderer.popClip();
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
            dx = Renderer.scale(getSheet().partOffsetX(sequence, k));
            dy = Renderer.scale(getSheet().partOffsetY(sequence, k));
          }
          // Adding half a unit before the shift rounds position to the nearest pixel instead of
          // truncating.
          getSheet().getPartBounds(rectBuffer, sequence, k, (posX + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize) - dx, (posY + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize) - dy, transform, 0, 0);
          clampSize(rectBuffer);
          int[] rect = rectBuffer;
          if(Game.hitTest(i, toTileX(rect[0] << Config.threadPoolSize) + 0, toTileY(rect[1] << Config.threadPoolSize), getWidth(rect) + 0, getHeight(rect)))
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
        if(Game.hitTest(i, toTileX(rect[0]), toTileY(rect[1]), getWidth(rect) + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize, getHeight(rect) + (1 << Config.threadPoolSize - 1) >> Config.threadPoolSize))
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
            Hud.showMessage(28);
          } else
          {
            int kind = -1;
            if(selectedUnit.isKindA())
              kind = 0;
            else
            if(selectedUnit.isKindB())
              kind = 1;
            if(kind > -1 && Stats.countOfKind(kind) >= Game.kindLimits[kind])
              Hud.showMessage(22);
            else
            if(Game.placementLocked)
              Hud.showMessage(12);
            else
            if(!selectedUnit.isKindA() && !selectedUnit.isKindB() || selectedUnit.isFixed())
              Hud.showMessage(12);
            else
            if(selectedUnit.isUpgradable() && selectedUnit.stats[16] > 0)
            {
              if(selectedUnit.isKindA())
                Hud.showMessage(17);
              else
              if(selectedUnit.isKindB())
                Hud.showMessage(19);
              else
                Hud.showMessage(12);
            } else
            {
              Hud.showMessage(12);
            }
          }
          // The placement check runs after any message so a blocked spot clears the selection.
          if(!canPlaceAt(toCellX(Game.touchX), toCellY(Game.touchY)))
            selectedUnit = null;
          else
            Menu.setPlacementMode(true);
        }
        // Cleared in every case, so one tap gives at most one release action.
        releasePending = false;
      }
    }

    public boolean handleTap()
    {
      if(Menu.isOpen())
        return false;
      if(!GameMode.canBuild())
        return false;
      if(selectedUnit != null && selectedUnit.isFlag512Set())
        return false;
      if(!Input.isSelectPressed())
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
      Menu.setVisible(true);
      positionMenu();
      setModified(true);
      Hud.refresh();
    }

    public void autoStartMove()
    {
      if(!Renderer.isReady())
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
          Hud.showMessage(22);
          Stats.trigger(119, 0);
          return;
        }
        Hud.showMessage(25);
        if(isAttached())
          detach();
        else
        if(!isBeingPlaced())
          moveFrom(savedX, savedY, 1);
        if(Game.slotUnits != null)
        {
          for(int i = 0; i < Stats.slotCount() && Game.slotUnits[i] != null; i++)
          {
            if(Game.slotUnits[i].state == 6)
              Game.slotUnits[i].setState(6, true);
          }
        }
        onPlaced();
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
              int direction = Rng.range(0, 6);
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
          Menu.setPlacementMode(true);
        }
        setFlag512(false);
        GameMode.onChanged();
        Menu.setVisible(showMenu);
      } else
      {
        Menu.setVisible(false);
        // Cancelling a fresh placement removes the unit instead of restoring a saved position.
        if(isBeingPlaced())
        {
          selectedUnit = null;
          cancelPlacement();
          Menu.setPlacementMode(false);
          placing = false;
          Hud.refresh();
          Renderer.setDirty(true);
          Renderer.fade(255, -255);
          return;
        }
        restoreSelectedPosition();
      }
      setFlag512(false);
      setRefresh(true);
      setFlag256(false);
      setModified(true);
      placing = false;
      Hud.refresh();
      Renderer.setDirty(true);
      Renderer.fade(255, -255);
      updateDepth();
    }

    public static void saveSelectedPosition()
    {
      if(selectedUnit == null)
        return;
      savedX = selectedUnit.posX;
      savedY = selectedUnit.posY;
      int column = columnOf(savedX, savedY);
      savedCell = rowOf(savedX, savedY) * columns() + column;
      savedFrame = selectedUnit.getSpriteX();
    }

    public static void restoreSelectedPosition()
    {
      if(selectedUnit == null)
        return;
      selectedUnit.posX = savedX;
      selectedUnit.posY = savedY;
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
        cursorSprite.tick(Platform.elapsed);
    }

    public static boolean dragSelected()
    {
      if(selectedUnit != null)
      {
        if(selectedUnit.isFlag512Set())
        {
          int x = Game.touchX;
          int y = Game.touchY;
          int cellX = toCellX(x);
          int cellY = toCellY(y);
          // An invalid cell leaves the unit where it was, so dragging never moves it onto a
          // blocked spot.
          if(canPlaceAt(cellX, cellY))
          {
            selectedUnit.posX = cellX;
            selectedUnit.posY = cellY;
            selectedUnit.snapToGrid();
            selectedUnit.updateDepth();
          }
        }
        if(selectedUnit == null)
          Menu.setPlacementMode(false);
      }
      return false;
    }

    // Places the menu beside the selected unit, lower near the top edge
    public static void positionMenu()
    {
      if(selectedUnit != null && Menu.isVisible())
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
        Menu.setPosition(menuX, menuY);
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
        Renderer.pushClip();
      if(sprite != null)
      {
        sprite.transform = transform;
        sprite.setPosition(x, y);
        sprite.draw();
      }
      if(clip)
        Renderer.popClip();
    }
}
