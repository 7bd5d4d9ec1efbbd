import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageMap {
	public TileMap level;  // Tile-based map data for level rendering
	private TableLoader renderer;  // Sprite resource loader
	private int uniqueCount;  // Count of unique resource types found in map
	private short[] uniqueIds;  // Array of unique resource IDs found in map
	public int rows, cols;  // Map dimensions
	public int tileWidth, tileHeight;  // Individual tile dimensions in pixels
	public int entityKindsCount;  // Taken from level.layerCount
	public Animation player;  // Player instance
	public int playerIndex;  // Index of player in entities array
	private EntityAttributes currentEntity;  // Current attribute block or npc entry being configured
	public int entityCount;  // Number of map entities placed on level
	public Actor[] entities;  // Array of map entities
	public int npcCount;  // Number of entries in npcs
	public NpcEntry[] npcs;  // Entries created for map objects with id 100
	public Cell[][] cells;  // Grid of map cells storing entity IDs and tile state
	// Constructor - initializes map renderer
	public StageMap() {
		if (level == null) {
            level = new TileMap(176, 220);
        }
        if (renderer == null) {
            renderer = new TableLoader();
        }
	}

	// Adds resource ID to unique list if not already present
	private void addUniqueId(short resourceId) {
		// Linear search. An id already listed is ignored, and new ids are appended in first-seen
		// order.
		int i = 0;
		if (uniqueCount != 0) {
			while (resourceId != uniqueIds[i]) {
				i++;
				if (i == uniqueCount) {
					break;
				}
			}
			if (i == uniqueCount) {
				uniqueIds[uniqueCount] = resourceId;
				uniqueCount++;
			}
		} else {
			uniqueIds[uniqueCount] = resourceId;
			uniqueCount++;
		}
	}

	// Releases map resources to free memory
	public void release() {
		// After this, level and renderer are null, so load cannot run on this instance again.
		// Pause and resume skip the freed parts.
		entities = null;
        if (level != null) {
            level.release();
            level = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
	}

	public void load(int levelId) {
		// Load map data and initialize renderer
		level.loadResource(levelId);
		// rows comes from mapCols and cols from mapRows. cells is indexed [rows][cols] and getCell
		// is called in the same order, so these must change together.
		rows = level.mapCols;
		cols = level.mapRows;
		tileWidth = level.tileWidth;
		tileHeight = level.tileHeight;
		entityKindsCount = level.layerCount;
		 // Reset unique resource tracking
		uniqueCount = 0;
		// Holds at most RESOURCE_NAMES.length (23) distinct ids, including EVENT_BATTLE_START,
		// which buildEntities adds last.
		uniqueIds = new short[GameConstants.RESOURCE_NAMES.length];
				// Initialize map cell grid
		this.cells = new Cell[this.rows][this.cols];
		for (int row = 0; row < this.rows; row++) {
			for (int col = 0; col < this.cols; col++) {
				cells[row][col] = new Cell();
				int tile = this.getCell(row, col);
				// Set cell state based on tile type
				switch (tile) {
				// Walls take id -2, which never equals an entity index, since those start at 0.
				case GameConstants.TILE_WALL:
					cells[row][col].id = -2;
					break;
				case GameConstants.LAYER_GROUND:
					cells[row][col].attackBonus = 1;
					cells[row][col].defenseBonus = 1;
					break;
				case 4:
					cells[row][col].attackBonus = 1;
					break;
				case GameConstants.LAYER_TOP:
					cells[row][col].attackBonus = 2;
					break;
				case 6:
					cells[row][col].defenseBonus = 1;
					break;
				case 7:
					cells[row][col].defenseBonus = 2;
					break;
				}
			}
		}
		 // Create player instance
		if (player == null) {
            player = new Animation();
        }
		 // Build entities
		buildEntities();	
	}
	// Sets map layer value at cell coordinates (convenience wrapper)
    public void setTile(int col, int row, int value) {
        level.setCell(col, row, value);
    }

    // Renders map layer to graphics (convenience wrapper for TileMap.draw)
    public void paint(Graphics g, int x, int y, int width) {
        level.draw(g, x, y, width);
    }

    // Gets map layer value at cell coordinates (convenience wrapper)
    public int getCell(int col, int row) {
        return level.getCell(col, row);
    }

    // Gets tile image by layer and frame index (convenience wrapper)
    public Image getTileImage(int layer, int frameIndex, int flags) {
        return level.getImage(layer, frameIndex, flags);
    }

	// Resumes map by reloading resources
	public void resume() {
		if (level != null) {
			level.loadImages();
		}
        if (renderer != null) {
			renderer.reloadImages();
		}
	}

	// Pauses map by freeing image resources to save memory
	public void pause() {
		if (level != null) {
			level.releaseImages();
		}
        if (renderer != null) {
			renderer.clearImages();
		}
	}

	private void buildEntities() {
		// Initialize entity spawning
		entityCount = 0;
		// Each map object yields at most one actor or one npc entry, so animCount bounds both
		// arrays.
		entities=new Actor[level.animCount];
		npcCount = 0;
		npcs = new NpcEntry[level.animCount];
		TaskQueue.reset();
		for(int animIndex = 0;animIndex<level.animCount;animIndex++) {
			if (level.animIds[animIndex] == GameConstants.EVENT_NPC_TALK) {
                npcs[npcCount] = new NpcEntry();
				// This is the centre pixel of the object's tile. A start value of 48 with
				// tileWidth 16 gives (48 >> 4) * 16 + 8 = 56.
				npcs[npcCount].centerX = (level.animStartFrames[animIndex] >> 4) * tileWidth + (tileWidth >> 1);
                npcs[npcCount].centerY = (level.animEndFrames[animIndex] >> 4) * tileHeight + (tileHeight >> 1);
				// The npc entry takes its attributes as currentEntity, like an attribute block.
				currentEntity = npcs[npcCount];
				for (int paramIdx = 0; paramIdx < level.animFrameCounts[animIndex]; paramIdx++) {
                	applyAttribute(animIndex, paramIdx);
                }
				currentEntity = null;
				npcCount++;
			}else if(level.animIds[animIndex] == GameConstants.EVENT_ATTRIBUTE_BLOCK){//127 = attribute block parsing
				// applyAttribute writes to currentEntity while it is set, so it must be set before
				// the loop and is cleared after queuing.
				currentEntity = new EntityAttributes();
				for(int paramIdx = 0; paramIdx < level.animFrameCounts[animIndex]; paramIdx++) {
					applyAttribute(animIndex, paramIdx);
				}
				TaskQueue.enqueue(currentEntity);
				currentEntity = null;
			}else if(getTileKind(level.animIds[animIndex]) == GameConstants.KIND_DOOR){//entities of kind 4
				entities[entityCount] = new Actor(level.animIds[animIndex]);
				entities[entityCount].startX = (level.animStartFrames[animIndex] >> 4) * tileWidth + (tileWidth >> 1);
				entities[entityCount].startY = (level.animEndFrames[animIndex] >> 4) * tileHeight + (tileHeight >> 1);
				for (int paramIdx = 0; paramIdx < level.animFrameCounts[animIndex]; paramIdx++) {
					applyAttribute(animIndex, paramIdx);
				}
				entityCount++;
			} else {
				// Create entity
				entities[entityCount] = new Actor(level.animIds[animIndex]);
				entities[entityCount].faction = getTileKind(level.animIds[animIndex]);
				entities[entityCount].startX = (level.animStartFrames[animIndex] >> 4) * tileWidth + (tileWidth >> 1);
				entities[entityCount].startY = (level.animEndFrames[animIndex] >> 4) * tileHeight + (tileHeight >> 1);
				// Only id 0 becomes the player. Ids 1 to 9 share KIND_PLAYER but stay ordinary
				// entities.
				if (level.animIds[animIndex] == GameConstants.KIND_PLAYER) {  // 0 = player
                    playerIndex = entityCount;
                    player.screenX = entities[entityCount].startX;
                    player.screenY = entities[entityCount].startY;
					player.baseX = player.screenX / tileWidth;
					player.baseY = player.screenY / tileHeight;
				}
				// Dividing the centre pixel gives the tile back, e.g. 56 / 16 = 3.
				cells[entities[entityCount].startX / tileWidth][entities[entityCount].startY / tileHeight].id = entityCount;// record entity index in its cell
				addUniqueId(level.animIds[animIndex]);
				// Must run before entityCount++, because applyAttribute writes into
				// entities[entityCount].
				applyEntityAttributes(animIndex);
				// KIND_PLAYER matches entities whose id is below 10.
				if(entities[entityCount].faction == GameConstants.KIND_PLAYER) {
					LevelStats.applyLevelStats(entities[entityCount]);
				}
				entityCount++;
			}
		}
		 // Release map animation data to free memory
		level.releaseAnimations();
		// Initialize renderer with unique resource types
		addUniqueId(GameConstants.EVENT_BATTLE_START);
        // Must run before the attach calls below, which use the renderer.
        renderer.load(uniqueCount, uniqueIds);
		for(int entityIndex = 0; entityIndex < entityCount; entityIndex++) {
			if (entities[entityIndex].faction != GameConstants.KIND_DOOR) {
				entities[entityIndex].attach(renderer);
			}
			entities[entityIndex].syncPosition();
		}
		player.attach(renderer);
}
	public byte getTileKind(short entityId) {
		// Ranges of ten: 0-9 player, 10-19 NPC, 20-29 enemy, and 30-49 kind 3, since KIND_ITEM and
		// KIND_BOSS are equal. Everything else, including 50 and up, is a door. Negative ids count
		// as player.
		if(entityId < 10) {
			 return GameConstants.KIND_PLAYER;
        }
        if(entityId < 20) {
			return GameConstants.KIND_NPC;
        }
        if (entityId < 30) {
			return GameConstants.KIND_ENEMY;
        }
        if (entityId < 40) {
			return GameConstants.KIND_ITEM;
        }
        if (entityId < 50) {
			return GameConstants.KIND_BOSS;
        }
		return GameConstants.KIND_DOOR;
	}

	private void applyEntityAttributes(int index) {
		for (int i = 0; i < level.animFrameCounts[index]; i++) {
            applyAttribute(index, i);
        }
	}
	private void applyAttribute(int animIndex, int paramIdx) {
		// Attribute ids not listed are ignored. Each case reads animBytes, animShorts or animInts,
		// so the map data must store the value in that array.
		switch(level.animParams[animIndex][paramIdx]) {
		case GameConstants.ATTR_ID_TYPE:
			// For id 127 and id 100 these go to currentEntity; otherwise they go to the entity
			// at entityCount.
			if(currentEntity != null) {
				currentEntity.type=level.animBytes[animIndex][paramIdx];
			} else {
				entities[entityCount].stats.type=level.animBytes[animIndex][paramIdx];
			}
			break;
		case GameConstants.ATTR_ID_FRAME_X:
			if(currentEntity != null) {
				currentEntity.triggerId=level.animShorts[animIndex][paramIdx];
			} else {
				entities[entityCount].targetId=level.animShorts[animIndex][paramIdx];
			}
			break;
		case GameConstants.ATTR_ID_TARGET:
			if(currentEntity != null) {
				currentEntity.targetId=level.animShorts[animIndex][paramIdx];
			} else {
				entities[entityCount].stats.targetId=level.animShorts[animIndex][paramIdx];
			}
			break;
		case GameConstants.ATTR_ID_TURN:
			if(currentEntity != null) {
				currentEntity.turn=level.animInts[animIndex][paramIdx];
			} else {
				entities[entityCount].stats.turn=level.animInts[animIndex][paramIdx];
			}
			break;
		case GameConstants.ATTR_ID_MOVE_RANGE:
			entities[entityCount].moveRange=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_ATTACK:
			entities[entityCount].attack=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_LEVEL:
			entities[entityCount].level=(byte) level.animInts[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_STAGE:
			entities[entityCount].stage=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_NEXT_ID:
			if(currentEntity != null){
            	currentEntity.nextId=level.animShorts[animIndex][paramIdx];
            }
			break;
		case GameConstants.ATTR_ID_DEFENSE:
			entities[entityCount].defense=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_ALIVE:
			entities[entityCount].alive=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_MIN_RANGE:
			entities[entityCount].minRange=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_MAX_RANGE:
			entities[entityCount].maxRange=level.animBytes[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_ACTION_ID:
			if(currentEntity != null) {
				currentEntity.actionId=level.animInts[animIndex][paramIdx];
			} else {
				entities[entityCount].stats.actionId=level.animInts[animIndex][paramIdx];
			}
			break;
		case GameConstants.ATTR_ID_MAX_HP:
			entities[entityCount].maxHp=level.animInts[animIndex][paramIdx];
			break;
		case GameConstants.ATTR_ID_EXP:
			entities[entityCount].exp=level.animInts[animIndex][paramIdx];
			break;
		}
	}
}
