import java.util.Vector;

public final class PathNode {

	public static PathNode[][] grid = new PathNode[64][12];
	public static Vector allNodes = new Vector(256);
	public static Vector anchorNodes = new Vector(64);
	public static Vector overloadedNodes = new Vector(50);
	public static int updateCount = 0;
	public static int nextUpdateTime = 0;
	public static boolean upToDate = false;
	public static boolean roadIntact = false;
	
	private Vector neighbours = new Vector(8);
	private Vector neighbourData = new Vector(8);
	
	//accumulated path cost, Integer.MAX_VALUE while unreached
	public int cost;
	public int bonus;
	public int penalty;

	
	//NPCs waiting on this node
	public Vector attachedParts = new Vector(5);	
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
					int weight = current.stats[2];
					int proportion = weight / n;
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
			boolean turned = false;
			boolean twoLinks = false;
			boolean terminator = false;
			boolean downHill = true;
			if (neighbours.size() > 0) {
				twoLinks = neighbours.size() == 2?true:false;
				terminator = neighbours.size() < 2?true:false;
				for (int i=0; i<neighbours.size(); i++) {
					PathNode neighbour = (PathNode)neighbours.elementAt(i);
					short[] linkStats = (short[])neighbourData.elementAt(i);
					if (neighbour == prev) {
						//we've seen you, lets see if you're worth looking at backwards
						if (linkStats != null && linkStats[10] != 0) {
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
						int stepCost = 1;
						// Without linkStats a step costs a flat 1; with them, linkStats[2] split evenly
						// over this node's links plus a per-tile charge by direction: linkStats[3]/[4]
						// for left/right, linkStats[5]/[6] for up/down.
						if (linkStats != null) {
							stepCost = linkStats[2] / neighbours.size();
							if (diffX > 0) {
								stepCost += linkStats[4] * Math.abs(diffX);
							} else if (diffX < 0) {
								stepCost += linkStats[3] * Math.abs(diffX);
							}
							if (diffY > 0) {
								stepCost += linkStats[6] * Math.abs(diffY);
							} else if (diffY < 0) {
								stepCost += linkStats[5] * Math.abs(diffY);
							}
							if (linkStats[7] != 0) {
								//if a node has only two neightbours then we either arrived
								//via a left or right turn.  This is the turn condition
								int prevX = tileX - prev.tileX;
								int prevY = tileY - prev.tileY;
								// Only a two-link node can count as a turn: the direction we
								// arrived in differs in sign from the direction we leave in.
								if (neighbours.size() == 2 && (Game.sign(prevX) != Game.sign(diffX) || Game.sign(prevY) != Game.sign(diffY))) {
									turned = (prevX == diffX && prevY == diffY)?false:true;
								}
							}
							
							if (linkStats[10] != 0 && diffY > 0) {
								downHill = false;
							}
						}
						// Recursive depth-first relaxation: a neighbour is only revisited when the
						// new total is strictly lower (see the early return), so the recursion
						// ends once costs settle, but a long chain of tiles nests as deep.
						neighbour.relaxCost(this, baseCost+stepCost);					
					} //end of else - we havent seen the neighbour before
				} //go through each neighbour	
				
			} //if neighbours counta bigger than 0
				
			if (stats != null) {
				//set bonuses for this location
				if (bonus == 0) {
					if (turned) {
						bonus += stats[7];
					}
					if (terminator) {
						bonus += stats[8];
					}
					if (twoLinks) {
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
		// Loops until the list is empty, so each freeze call must remove that Npc from attachedParts,
		// or this never returns.
		while (attachedParts.size() > 0) {
			Npc next = (Npc)attachedParts.elementAt(0);
			next.finishBuild();
		}
	}

	private final void playBreakSound() {
		if (HG.roll(2) && Game.screenState != 102) {
			//play a sound:
			int sound = 12;
			if (stats != null) {
				switch (stats[13]) {
					case 1: {
						sound = 12;
					} break;
					case 2: {
						sound = 11;
					} break;
					case 3: {
						sound = 14;
					} break;
					case 4: {
						sound = 13;
					}break;
				}
			}
			 
			HG.playSound(sound);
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
				if (!overloadedNodes.contains(current)) {
					overloadedNodes.addElement(current);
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
			if (overloadedNodes.size() > 0) {
				PathNode removeMe = (PathNode)overloadedNodes.elementAt(0);
				// removeNode runs before the element is dropped, so the node is still at index 0
				// while it detaches itself.
				removeMe.removeNode();
				overloadedNodes.removeElementAt(0);	
				processed = true;
			}
		}
		
		return processed;
	}

	
	public static final PathNode findOrCreate(Npc part, int x, int y, short[] props) {
		PathNode node = grid[x][y];
		
		if (node == null) {
			//we need to create a new node
			node = new PathNode();
			node.tileX = x;
			node.tileY = y;
			node.stats = props;
			node.bonus = 0;
			node.cost = 0;
			
			allNodes.addElement(node);
			grid[x][y] = node;
		} else {
			//this node already exists; replace its stats if the new ones rank higher
			if (node.stats != null) {
				// A null props always wins, turning the node into a start node; otherwise the
				// higher stats[12] ranks first.
				if (props == null || node.stats[12] < props[12]) {
					node.stats = props;	
				}				
			}
			
		}
		
		//nodes without stats are start points for the next recalculation
		if (node.stats == null) {
			if (!anchorNodes.contains(node)) {
				anchorNodes.addElement(node);	
			}
		}
		
		if (part != null) {
			node.attachedParts.addElement(part);
		}
		
		return node;
		
	}
	
	/**
	 * Removes the path node at the given world position, or the nodes around it when area is set.
	 */
	public static final void clearAt(final int x, final int y, final boolean area) {
		if (!area) {
			Game.addEffect(7, x, y);
			Game.shakeAmount = Math.max(Game.shakeAmount, 6);
		} else {
			for (int dx=-Game.TILE_SIZE; dx<Game.TILE_SIZE; dx+=Game.TILE_SIZE) {
				for (int dy=-Game.TILE_SIZE; dy<Game.TILE_SIZE; dy+=Game.TILE_SIZE) {
					Game.addEffect(7, x+dx+HG.randomBetween(-8, 8, true), y+dy+HG.randomBetween(-8, 8, true));
				}
			}
			Game.shakeAmount = Math.max(Game.shakeAmount, 12);
		}
		// World x maps to a 24-unit tile, rounded to nearest: x=30 gives (30+12)/24 = 1.
		int col = Game.clamp((x+12)/Game.TILE_SIZE,0, grid.length-1);
		//translate world y now
		int gridY = y - (Game.barTop - (Game.gridRows * Game.TILE_SIZE));
		int row = Game.clamp((gridY+12)/Game.TILE_SIZE,0, Game.gridRows-1);	
		
		if (!area) {

			if (grid[col][row] != null) {
				grid[col][row].runCallbacks(area);
				grid[col][row] = null;
			}
		} else {
			// In corner mode the 5x5 tiles around the centre are cleared; clamping at edges can
			// hit the same tile twice, which the null check skips.
			for (int dx=-2; dx<3; dx++) {
				for (int dy=-2; dy<3; dy++) {
					int tx = Game.clamp(col+dx, 0, grid.length-1);
					int ty = Game.clamp(row+dy, 0, Game.gridRows-1);
					if (tx < grid.length && ty < grid[tx].length && grid[tx][ty] != null) {
						grid[tx][ty].runCallbacks(area);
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
		//play the break sound
		grid[tileX][tileY].playBreakSound();
		
		grid[tileX][tileY] = null;
		allNodes.removeElement(this);
		for (int i=0; i<neighbours.size(); i++) {
			PathNode neighbour = (PathNode)neighbours.elementAt(i);
			short[] linkStats = (short[])neighbourData.elementAt(i);
			
			if (this.stats != null) {
				// A removed stats node leaves each neighbour the link's stats[11] as extra bonus.
				neighbour.bonus += linkStats[11];
			}
			
			// The link's stats array may stand in the neighbour's list more than once, so the
			// entry is removed at the link's own index to keep the two lists aligned.
			int index = neighbour.neighbours.indexOf(this);
			neighbour.neighbours.removeElementAt(index);
			neighbour.neighbourData.removeElementAt(index);
		}
		neighbours.removeAllElements();
		neighbourData.removeAllElements();
		
		
		// Each call below unlinks the Npc from attachedParts, so the list is taken from its head.
		while (attachedParts.size() > 0) {
			Npc next = (Npc)attachedParts.elementAt(0);
			// Callers on a reachable node mostly freeze (80%); on an unreachable one they always
			// move.
			if (cost != Integer.MAX_VALUE) {
				if (HG.randomBelow(100, true) < 20) {
					next.startFalling();
				} else {
					next.finishBuild();
				}
				
				// The pending alert fires only for the first road-piece Npc found, then clears.
				if (roadIntact) {
					boolean roadPiece = false;
					for (int row=0; row<Game.roadRows; row++) {
						if (next.typeIndex == Npc.roadTypes[row]) {
							roadPiece = true;
							break;
						}
					}
					if (roadPiece) {
						Game.roadPiecesLost++;
						MovingRow.delayAll(2500);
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
	public final void addNeighbour(PathNode other, short[] linkStats) {
		if (neighbours.contains(other)) {
			int index = neighbours.indexOf(other);
			short[] oldStats = (short[])neighbourData.elementAt(index);
			// An existing link takes the new stats if they rank higher by stats[12], or replace a
			// null; both ends are updated to stay symmetric.
			if ((oldStats != null && linkStats != null && oldStats[12] < linkStats[12]) ||
					(oldStats == null && linkStats != null)) {
				neighbourData.setElementAt(linkStats, index);
				index = other.neighbours.indexOf(this);
				other.neighbourData.setElementAt(linkStats, index);
			}
		} else {
			neighbours.addElement(other);
			neighbourData.addElement(linkStats);
			other.neighbours.addElement(this);
			other.neighbourData.addElement(linkStats);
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
	
	public final void distributePenalty(final int amount) {
		if (neighbours.size() > 0) {
			// Integer share; an amount smaller than the link count adds nothing.
			int share = amount / neighbours.size();
			for (int k=0; k<neighbours.size(); k++) {
				PathNode neighbour = (PathNode)neighbours.elementAt(k);
				short[] linkStats;
				// Only links with stats toward nodes with stats take a share, but the share still
				// divides by every link.
				if ((linkStats = (short[])neighbourData.elementAt(k)) != null && neighbour.stats != null) {
					neighbour.penalty += share;
					//if it's now a max node, include it for repairs
					if (neighbour.cost+neighbour.penalty+neighbour.bonus > linkStats[1]) {
						if (!overloadedNodes.contains(neighbour)) {
							overloadedNodes.addElement(neighbour);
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
		for (int i=0; i<anchorNodes.size(); i++) {
			PathNode next = (PathNode)anchorNodes.elementAt(i);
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
					upToDate = false;
				} else {
					if (!upToDate) {
						recalculate();
						upToDate = true;
						nextUpdateTime = Game.animTicks + 50;
					}
				}
			} else {
				upToDate = false;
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
		
		
				
		upToDate = false;
		allNodes.removeAllElements();
		anchorNodes.removeAllElements();
		overloadedNodes.removeAllElements();
		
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
