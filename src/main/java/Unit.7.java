class Unit {
	Unit nextUnit;
	int team;
	int type;
	int state;
	int prevState;
	int posX;
	int posY;
	int moveX;
	int moveY;
	int pixelX;
	int pixelY;
	int flags;
	int[] stats;
	int[] bounds = new int[4];
	int[] areaA;
	int[] areaB;
	int[] areaC;
	Sprite2 activeEffect;
	Unit target;
	Unit backupTarget;
	static int liveCount;
	static Unit[] lists;
	static boolean dragging;
	static boolean canAttackFlag = false;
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
		else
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
			int intValue = (Integer) MainGameCanvas.spawnCells[slot];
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
			int angle = Graphics2.angleTo(endX - startX, endY - startY);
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
						Sprite2.markArea(0, (this.bounds[0] + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - 15, (this.bounds[1] + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) - 15, (rectWidth(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) + 30, (rectHeight(this.bounds) + (1 << Settings.threadPoolSize - 1) >> Settings.threadPoolSize) + 30);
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
						Unit.liveCount--;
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
							LevelLoader.addStat(9, 1);
						}
					} else {
						LevelLoader.addStat(8, 1);
					}
				}
				this.setState(false, false);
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
					int angle = Graphics2.angleTo(this.posX - other.posX, this.posY - other.posY);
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
			this.stats[17] -= Graphics2.frameDelta;
	}

	public void setHighlight(boolean flag)
	{
		if (flag)
			this.engageNearestEnemy();
		else
			this.engageAnyEnemy();
	}
}
