import java.util.Vector;

public final class PathNode {

	/* Static Elements */
	public static PathNode[][] grid = new PathNode[64][12];
	public static Vector allNodes = new Vector(256);
	public static Vector pendingNodes = new Vector(64);
	public static Vector dirtyNodes = new Vector(50);
	public static int updateCount = 0;
	public static int nextUpdateTime = 0;
	public static boolean updatePending = false;
	public static boolean roadIntact = false;
	/* End Static Elements */
	
	private Vector neighbours = new Vector(8);
	private Vector neighbourData = new Vector(8);
	
	//accumulated path cost, Integer.MAX_VALUE while unreached
	public int cost;
	public int bonus;
	public int penalty;

	
	//NPCs waiting on this node
	public Vector callbacks = new Vector(5);	
	public short[] stats;	//tile properties, null for start nodes
	public int tileX;
	public int tileY;

	
	//splits each tile's cost between its neighbours
	public static final void propagateCosts() {
		for (int i=0; i<allNodes.size(); i++) {
			PathNode current = (PathNode)allNodes.elementAt(i);
			if (current.stats != null) {
				int n = current.neighbours.size();
				if (n > 0) {
					// Tiles already reached gain an even share of this tile's stats[2]; unreached
					// neighbours keep Integer.MAX_VALUE so the sum cannot overflow. Integer
					// division drops the remainder, e.g. 10 split over 3 links gives 3 each.
					int cost = current.stats[2];
					int proportion = cost / n;
					for (int j=0; j<n; j++) {
						PathNode neighbour = (PathNode)current.neighbours.elementAt(j);
						if (neighbour.cost < Integer.MAX_VALUE) {
							neighbour.cost += proportion;
						}
						updateCount++;
					}
				}
			}
		}			
	}

	/**
	 * Lowers this node's cost to the given one and passes the new cost on to every neighbour
	 * except the one we came from, then sets the bonuses for this tile.
	 */
	public final void relaxCost(PathNode prev, int baseCost) {
		
			// Strict improvement only; an equal cost stops here, which is what keeps cyclic links
			// from recursing forever.
			if (this.cost <= baseCost) return;	//no update to this node
			cost = baseCost;
			updateCount++;
			//iterate through all neighbours updating them with our new cost etc.
			boolean porkie = false;
			boolean junction = false;
			boolean terminator = false;
			boolean downHill = true;
			if (neighbours.size() > 0) {
				junction = neighbours.size() == 2?true:false;
				terminator = neighbours.size() < 2?true:false;
				for (int i=0; i<neighbours.size(); i++) {
					PathNode neighbour = (PathNode)neighbours.elementAt(i);
					short[] stats = (short[])neighbourData.elementAt(i);
					if (neighbour == prev) {
						//we've seen you, lets see if you're worth looking at backwards
						if (stats != null && stats[10] != 0) {
							int diffX = 0;
							int diffY = neighbour.tileY - tileY;
							if (diffY > 0) {
								downHill = false;
							}
						}
						continue;
					} else {
					
					
						//this is a valid node to continue searching through
						int diffX = neighbour.tileX - tileX;
						int diffY = neighbour.tileY - tileY;
						
						//get the cost of walking in the given direction (this neighbour)
						int cost = 1;
						// Without stats a step costs a flat 1; with stats, stats[2] split evenly
						// over this node's links plus a per-tile charge by direction: stats[3]/[4]
						// for left/right, stats[5]/[6] for up/down.
						if (stats != null) {
							cost = stats[2] / neighbours.size();
							if (diffX > 0) {
								cost += stats[4] * Math.abs(diffX);
							} else if (diffX < 0) {
								cost += stats[3] * Math.abs(diffX);
							}
							if (diffY > 0) {
								cost += stats[6] * Math.abs(diffY);
							} else if (diffY < 0) {
								cost += stats[5] * Math.abs(diffY);
							}
							if (stats[7] != 0) {
								//if a node has only two neightbours then we either arrived
								//via a left or right turn.  This is the porkie condition
								int prevX = tileX - prev.tileX;
								int prevY = tileY - prev.tileY;
								// Only a two-link node can count as a turn: the direction we
								// arrived in differs in sign from the direction we leave in.
								if (neighbours.size() == 2 && (Game.sign(prevX) != Game.sign(diffX) || Game.sign(prevY) != Game.sign(diffY))) {
									porkie = (prevX == diffX && prevY == diffY)?false:true;
								}
							}
							
							if (stats[10] != 0 && diffY > 0) {
								downHill = false;
							}
						}
						// Recursive depth-first relaxation: a neighbour is only revisited when the
						// new total is strictly lower (see the early return), so the recursion
						// ends once costs settle, but a long chain of tiles nests as deep.
						neighbour.relaxCost(this, baseCost+cost);					
					} //end of else - we havent seen the neighbour before
				} //go through each neighbour	
				
			} //if neighbours counta bigger than 0
				
			if (stats != null) {
				//set bonuses for this location
				if (bonus == 0) {
					if (porkie) {
						bonus += stats[7];
					}
					if (terminator) {
						bonus += stats[8];
					}
					if (junction) {
						bonus += stats[9];
					}
					if (downHill) {
						bonus += stats[10];
					}
				}
				
			}
			
	}
	
	
	public final boolean isUnreachable() {
		if (cost == Integer.MAX_VALUE) return true;
		
		return false;
	}
	
	private final void runCallbacks(boolean explicitClear) {
		// Loops until the list is empty, so each freeze call must remove that Npc from callbacks,
		// or this never returns.
		while (callbacks.size() > 0) {
			Npc next = (Npc)callbacks.elementAt(0);
			next.finishBuild();
		}
	}

	private final void showAction() {
		if (HG.roll(2) && Game.screenState != 102) {
			//show something:
			int action = 12;
			if (stats != null) {
				switch (stats[13]) {
					case 1: {
						action = 12;
					} break;
					case 2: {
						action = 11;
					} break;
					case 3: {
						action = 14;
					} break;
					case 4: {
						action = 13;
					}break;
				}
			}
			 
			HG.playSound(action);
		}
	}

	public static final boolean collectOverloaded() {
		
		boolean worthRecalculating = false;
		//iterate through all nodes and collect those which are already maxed out.
		//also set "worthwhile" flag to re-calcuate pathing again.
		for (int i=0; i<allNodes.size(); i++) {
			PathNode current = (PathNode)allNodes.elementAt(i);
			// A node is overloaded once its cost plus bonus exceeds its capacity in stats[1]; it
			// is queued at most once.
			if (current.stats != null && current.cost+current.bonus > current.stats[1]) {
				worthRecalculating = true;
				if (!dirtyNodes.contains(current)) {
					dirtyNodes.addElement(current);
				}
			}
			
		}
		return worthRecalculating;
	}

	/**
	 * @return true if any node was removed
	 */
	public static final boolean processQueue() {
		boolean processed = false;
		final int processLimit = 2;
		// At most two dirty nodes are removed per call, which spreads the work of removals over
		// several updates.
		for (int i=0; i<processLimit; i++) {
			//remove the next two nodes on the dirty list
			if (dirtyNodes.size() > 0) {
				PathNode removeMe = (PathNode)dirtyNodes.elementAt(0);
				// removeNode runs before the element is dropped, so the node is still at index 0
				// while it detaches itself.
				removeMe.removeNode();
				dirtyNodes.removeElementAt(0);	
				processed = true;
			}
		}
		
		return processed;
	}

	
	public static final PathNode findOrCreate(Npc add, int x, int y, short[] props) {
		PathNode fromStaticList = grid[x][y];
		
		if (fromStaticList == null) {
			//we need to create a new node
			fromStaticList = new PathNode();
			fromStaticList.tileX = x;
			fromStaticList.tileY = y;
			fromStaticList.stats = props;
			fromStaticList.bonus = 0;
			fromStaticList.cost = 0;
			
			allNodes.addElement(fromStaticList);
			grid[x][y] = fromStaticList;
		} else {
			//this node already exists; replace its stats if the new ones rank higher
			if (fromStaticList.stats != null) {
				// A null props always wins, turning the node into a start node; otherwise the
				// higher stats[12] ranks first.
				if (props == null || fromStaticList.stats[12] < props[12]) {
					fromStaticList.stats = props;	
				}				
			}
			
		}
		
		//nodes without stats are start points for the next recalculation
		if (fromStaticList.stats == null) {
			if (!pendingNodes.contains(fromStaticList)) {
				pendingNodes.addElement(fromStaticList);	
			}
		}
		
		if (add != null) {
			fromStaticList.callbacks.addElement(add);
		}
		
		return fromStaticList;
		
	}
	
	/**
	 * Removes the path node at the given world position, or the nodes around it when corner is set.
	 */
	public static final void clearAt(final int x, final int y, final boolean corner) {
		if (!corner) {
			Game.addEffect(7, x, y);
			Game.shakeAmount = Math.max(Game.shakeAmount, 6);
		} else {
			for (int xx=-Game.TILE_SIZE; xx<Game.TILE_SIZE; xx+=Game.TILE_SIZE) {
				for (int yy=-Game.TILE_SIZE; yy<Game.TILE_SIZE; yy+=Game.TILE_SIZE) {
					Game.addEffect(7, x+xx+HG.randomBetween(-8, 8, true), y+yy+HG.randomBetween(-8, 8, true));
				}
			}
			Game.shakeAmount = Math.max(Game.shakeAmount, 12);
		}
		// World x maps to a 24-unit tile, rounded to nearest: x=30 gives (30+12)/24 = 1.
		int priorityX = Game.clamp((x+12)/Game.TILE_SIZE,0, grid.length-1);
		//translate world y now
		int y2 = y - (Game.barTop - (Game.gridRows * Game.TILE_SIZE));
		int priorityY = Game.clamp((y2+12)/Game.TILE_SIZE,0, Game.gridRows-1);	
		
		if (!corner) {

			if (grid[priorityX][priorityY] != null) {
				grid[priorityX][priorityY].runCallbacks(corner);
				grid[priorityX][priorityY] = null;
			}
		} else {
			// In corner mode the 5x5 tiles around the centre are cleared; clamping at edges can
			// hit the same tile twice, which the null check skips.
			for (int xx=-2; xx<3; xx++) {
				for (int yy=-2; yy<3; yy++) {
					int tx = Game.clamp(priorityX+xx, 0, grid.length-1);
					int ty = Game.clamp(priorityY+yy, 0, Game.gridRows-1);
					if (tx < grid.length && ty < grid[tx].length && grid[tx][ty] != null) {
						grid[tx][ty].runCallbacks(corner);
						grid[tx][ty] = null;
					}
				}
			}
		}
	}
	
	/**
	 * Once a space has been blocked, the path nodes are removed
	 */
	public final void removeNode() {
		//show some action
		grid[tileX][tileY].showAction();
		
		grid[tileX][tileY] = null;
		allNodes.removeElement(this);
		for (int i=0; i<neighbours.size(); i++) {
			PathNode neighbour = (PathNode)neighbours.elementAt(i);
			short[] stats = (short[])neighbourData.elementAt(i);
			
			if (this.stats != null) {
				// A removed stats node leaves each neighbour the link's stats[11] as extra bonus.
				neighbour.bonus += stats[11];
			}
			
			// The link's stats array may stand in the neighbour's list more than once, so the
			// entry is removed at the link's own index to keep the two lists aligned.
			int index = neighbour.neighbours.indexOf(this);
			neighbour.neighbours.removeElementAt(index);
			neighbour.neighbourData.removeElementAt(index);
		}
		neighbours.removeAllElements();
		neighbourData.removeAllElements();
		
		
		// Each call below unlinks the Npc from callbacks, so the list is taken from its head.
		while (callbacks.size() > 0) {
			Npc next = (Npc)callbacks.elementAt(0);
			// Callers on a reachable node mostly freeze (80%); on an unreachable one they always
			// move.
			if (cost != Integer.MAX_VALUE) {
				if (HG.randomBelow(100, true) < 20) {
					next.startFalling();
				} else {
					next.finishBuild();
				}
				
				// The pending alert fires only for the first player-kind Npc found, then clears.
				if (roadIntact) {
					boolean player = false;
					for (int i2=0; i2<Game.roadRows; i2++) {
						if (next.typeIndex == Npc.lockedTypes[i2]) {
							player = true;
							break;
						}
					}
					if (player) {
						Game.roadPiecesLost++;
						MovingRow.advanceAll(2500);
						roadIntact = false;
					}
				}
			} else {
				next.startFalling();
			}

		}
	}

	/**
	 * Links this node and the given one with the given stats, keeping the stats that rank higher
	 * if the link already exists
	 */
	public final void addNeighbour(PathNode other, short[] stats) {
		if (neighbours.contains(other)) {
			int index = neighbours.indexOf(other);
			short[] stats2 = (short[])neighbourData.elementAt(index);
			// An existing link takes the new stats if they rank higher by stats[12], or replace a
			// null; both ends are updated to stay symmetric.
			if ((stats2 != null && stats != null && stats2[12] < stats[12]) ||
					(stats2 == null && stats != null)) {
				neighbourData.setElementAt(stats, index);
				index = other.neighbours.indexOf(this);
				other.neighbourData.setElementAt(stats, index);
			}
		} else {
			neighbours.addElement(other);
			neighbourData.addElement(stats);
			other.neighbours.addElement(this);
			other.neighbourData.addElement(stats);
		}
	}
	
	
	
	public static final void resetCosts() {
		updateCount = 0;
		for (int i=0; i<allNodes.size(); i++) {
			PathNode current = (PathNode)allNodes.elementAt(i);
			current.cost = Integer.MAX_VALUE;
			current.bonus = 0;
		}
	}

	public static final void resetPenalties() {
		for (int i=0; i<grid.length; i++) {
			for (int j=0; j<grid[i].length; j++) {
				if(grid[i][j] != null) {
					grid[i][j].penalty = 0;
				}
			}
		}
	}
	
	public final void distributePenalty(final int penalty) {
		if (neighbours.size() > 0) {
			// Integer share; a penalty smaller than the link count adds nothing.
			int share = penalty / neighbours.size();
			for (int k=0; k<neighbours.size(); k++) {
				PathNode neighbour = (PathNode)neighbours.elementAt(k);
				short[] stats;
				// Only links with stats toward nodes with stats take a share, but the share still
				// divides by every link.
				if ((stats = (short[])neighbourData.elementAt(k)) != null && neighbour.stats != null) {
					neighbour.penalty += share;
					//if it's now a max node, include it for repairs
					if (neighbour.cost+neighbour.penalty+neighbour.bonus > stats[1]) {
						if (!dirtyNodes.contains(neighbour)) {
							dirtyNodes.addElement(neighbour);
						}
					}
				}
			}
		}
	}
	
	public static final void recalculate() {
		Npc.rebuildLinks();				
		// Costs must be reset to Integer.MAX_VALUE before relaxing, or stale lower costs would
		// block every update.
		resetCosts();
		//start relaxing the costs from every pending node
		for (int i=0; i<pendingNodes.size(); i++) {
			PathNode next = (PathNode)pendingNodes.elementAt(i);
			// Start nodes relax from cost 0 with themselves as prev, so no link is skipped as the
			// arrival link.
			next.relaxCost(next, 0);
		
		}
		
		propagateCosts();
	}
	
	
	
	public static final void periodicUpdate() {
		// Order matters: pending removals come first, then overload collection, and a full
		// recalculation only when nothing is dirty and none was just done.
		if (Game.animTicks > nextUpdateTime) {
			if (!PathNode.processQueue()) {
				if (PathNode.collectOverloaded()) {
					updatePending = false;
				} else {
					if (!updatePending) {
						recalculate();
						updatePending = true;
						nextUpdateTime = Game.animTicks + 50;
					}
				}
			} else {
				updatePending = false;
				// After removals the next check waits a random 50 to 299 ticks.
				nextUpdateTime = Game.animTicks + HG.randomBelow(250, true) + 50;
			}
		}

		
	}
	
	
	
	public static final void clearAll() {
		for (int i=0; i<grid.length; i++) {
			for (int j=0; j<grid[i].length; j++) {
				grid[i][j] = null;
			}
		}
		
		
				
		updatePending = false;
		allNodes.removeAllElements();
		pendingNodes.removeAllElements();
		dirtyNodes.removeAllElements();
		
	}
	
	/**
	 * @param x world x
	 * @param y world y
	 * @return true if a path node exists at the given world position
	 */
	public static final boolean isOccupied(int x, int y) {
		Npc.rebuildLinks();				
		//lookup the entry for this tile if there is one
		x = Game.clamp((x+12) / Game.TILE_SIZE, 0, grid.length-1);
		//translate world y now
		y = y - (Game.barTop - (Game.gridRows * Game.TILE_SIZE));
		y = Game.clamp((y+12)/Game.TILE_SIZE,0, Game.gridRows-1);
		
		if (x < 0 || x >= grid.length || y < 0 || y >= grid[0].length) {
			return false;
		}
		
		if (grid[x][y] != null) {
			return true;
		}
		return false;		
	}

	
	private PathNode() {
	}

}
