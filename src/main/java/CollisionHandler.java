/**
 * Resolves one frame of collisions for a Stage. update stores the stage in the static world field,
 * then calls a fixed sequence of private passes that move and flag the player, enemy sprites,
 * items, doors, triggers and zones. Every box is an int array of x, y, width and height, tested
 * with overlaps. Many passes clear a flag at their start and set it only on a hit, so those flags
 * describe the current frame. The passes share no state other than world and the objects reached
 * through it.
 */
public final class CollisionHandler
{
	/**
	 * Set only by update and read by every pass, so no pass can run before update has stored a
	 * stage.
	 */
	private static Stage world;
	
	/**
	 * The steps run in a fixed order because later steps read flags that earlier steps set or
	 * clear in the same frame. For example, getPlayerInfo clears sprite hurt flags before
	 * resolveZoneHitsOnSprites sets them. A RuntimeException skips every remaining step for this
	 * frame, but it is caught and printed so the caller keeps running.
	 */
	static void update(Stage stage)
	{
		world = stage;
		
		try
		{
			getPlayerInfo();
			
			checkItems();

			checkStandingBlocks();
			
			checkHotspots();
			
			activateNearbyTriggers();
			
			checkSpritesOnPlayer();
			
			checkSpriteSenses();
			
			// This pass clears the player's hurt flag. resolveZoneHitsOnPlayer runs after it, so a
			// hurt set by an enemy attack or by a mode 1 zone both survive the frame.
			resolveEnemyAttacks();

			resolveSpriteHazards();
			
			clampSpritesToBlocks();
			
			applySpriteInteractions();
			
			resolveZoneHitsOnSprites();
			
			resolveZoneHitsOnPlayer();
			
			triggerZoneEvents();
			
			// Both item passes can set item.y. The block pass runs last, so where an item meets a
			// hotspot and a block, the block's surface height is the one that stays.
			resetItemsInHotspots();
			
			clampItemsToBlocks();
		}
		catch (RuntimeException error)
		{
			error.printStackTrace();
		}
	}
	
	/**
	 * Snaps each enemy sprite to the surface of every active block its stand column touches. The
	 * result is always true and is not used by update. If several blocks overlap, each snap runs
	 * in array order and the last one sets the final height.
	 */
	private static boolean clampSpritesToBlocks()
	{
		/*
		 * Float sprites above blocks they're standing on
		 */
		for (int i = 0; i < world.enemies.length; i++)
		{
			Sprite sprite = world.enemies[i];
			
			boolean onBlock = false;
			
			for (int j = 0; j < world.slopes.length; j++)
			{
				if (!world.slopes[j].isActive())
				{
					continue;
				}
				
				Block block = world.slopes[j];
				
				int[] blockBox = block.getBox();
				// The column is 1 wide and spans y-15 to y+15, since overlaps counts touching
				// edges.
				int[] standBox = new int[] {sprite.x, sprite.y - 15, 1, 30 };
				
				if (overlaps(blockBox, standBox))
				{
					onBlock = true;
					
					// The slope is sampled at the next x, one velocity step ahead. For example,
					// x=100, velX=4 and originX=90 sample offset 14. Then block.y=200, height 16
					// and slope 6 snap to 210.
					int checkX = sprite.x + sprite.velX;
						
					short slope = Block.slopeOffset(block.shape, checkX - block.originX);
										
					sprite.snapToBlock(block.y + block.getHeight() - slope);
				}
			}
			
			sprite.setOnBlock(onBlock);
		}
		
		return true;
	}
	
	/**
	 * Resolves sprites against active hotspots by kind, the same way checkHotspots does for the
	 * player. Kind 0 blocks from all sides, kind 1 only from above, and kind 2 only sets wall
	 * contact. Other kinds do nothing. The ground and wall flags are cleared first, so they
	 * reflect this frame only.
	 */
	private static boolean applySpriteInteractions()
	{
		for (int i = 0; i < world.enemies.length; i++)
		{			
			Sprite sprite = world.enemies[i];
			
			sprite.setOnGround(false);
			sprite.setWallContact(false);
			
			/*
			 * Get hotspot collisions
			 */
			for (int j = 0; j < world.buildings.length; j++)
			{
				Hotspot hotspot = world.buildings[j];
				
				if (!hotspot.isActive())
				{
					continue;
				}
				
				int[] hotspotBox = hotspot.getBox();
				
				int hotspotX = hotspot.x;
				int hotspotY = hotspot.y;
				int hotspotWidth = hotspot.width;
				int hotspotHeight = hotspot.height;
				int hotspotKind = hotspot.kind;
				
	        	int[] topBox = sprite.getTopBox();
	        	int[] bottomBox = sprite.getFeetBox();
	        	int[] leftBox = sprite.getLeftBox();
	        	int[] rightBox = sprite.getRightBox();
	        	
				switch (hotspotKind)
				{
					case 0:
					{
						// The vertical side is chosen by the sign of velY. Rising tests the top
						// box and places the sprite below the hotspot. Otherwise the feet box is
						// tested and y is set to hotspot.y.
						if (sprite.velY < 0)
						{
							if (overlaps(hotspotBox, topBox))
							{
								sprite.y = hotspotY + hotspotHeight + sprite.bottomOffset;
								
								sprite.setVelocity(sprite.velX, 0);
								
								sprite.setOnGround(true);
							}
						}
						else
						{
							if (overlaps(hotspotBox, bottomBox))
							{
								sprite.y = hotspotY;
								
								sprite.setVelocity(sprite.velX, 0);
								
								sprite.setOnGround(true);
							}
						}
		
						// With velX zero, neither side is tested. A leftward hit at x=50 with
						// width 20 and velX=-3 puts x at 73.
						if (sprite.velX < 0)
						{
							if (overlaps(hotspotBox, leftBox))
							{
								sprite.x = hotspotX + hotspotWidth + Math.abs(sprite.velX);
								
								sprite.setVelocity(0, sprite.velY);
							}
						}
						else
						if (sprite.velX > 0)
						{
							if (overlaps(hotspotBox, rightBox))
							{
								sprite.x = hotspotX - Math.abs(sprite.velX);
								
								sprite.setVelocity(0, sprite.velY);
							}
						}
						
						break;
					}
					case 1:
					{
						// A one-way platform. It only catches a sprite that is not rising, and it
						// snaps only when isAirborne is false.
						if (sprite.velY >= 0 && overlaps(hotspotBox, bottomBox))
						{
							if (!sprite.isAirborne())
							{
								sprite.y = hotspotY;
								
								sprite.setVelocity(sprite.velX, 0);
								
								sprite.setOnGround(true);
							}
							
							if (sprite.y + sprite.velY > hotspotY + hotspotHeight)
							{
								sprite.setFalling(false);
							}
						}
		
						break;
					}
					case 2:
					{
						if (overlaps(hotspotBox, bottomBox))
						{
							sprite.setWallContact(true);
						}
						
						break;
					}
				}
			}
		}
	
		return true;
	}
	
	/**
	 * Enemy attacking flags are cleared before the skip checks, so inactive or sleeping enemies
	 * also lose them. Every overlapping enemy deals its own hit, so several hits can land in one
	 * frame.
	 */
	private static void resolveEnemyAttacks()
	{
		world.player.setHurt(false);

		for (int i = 0; i < world.enemies.length; i++)
		{
			world.enemies[i].setAttacking(false);
			
			if (!world.enemies[i].isActive())
			{
				continue;
			}
			
			if (!world.enemies[i].isAwake())
			{
				continue;
			}

			if (!world.player.isAlerted())
			{
				continue;
			}

			int[] attackBox = world.enemies[i].getAttackBox();
			
			// A null attack box means the enemy has no attack this frame.
			if (attackBox == null)
			{
				continue;
			}
			
			if (overlaps(attackBox, world.player.getHitBox()))
			{
				world.enemies[i].setAttacking(true);
				
				world.player.takeHit(world.enemies[i].getAttackPower());
				
				world.player.setHurt(true);
			}
		}
	}

	/**
	 * Only kind 2 triggers act on sprites here. The touching-wall flag is cleared for every sprite
	 * first, inactive ones included.
	 */
	private static void resolveSpriteHazards()
	{
		for (int i = 0; i < world.enemies.length; i++)
		{
			Sprite sprite = world.enemies[i];
			
			sprite.setTouchingWall(false);
			
			if (!sprite.isActive())
			{
				continue;
			}
			
			int[] hitBox = sprite.getHitBox();
			
			for (int j = 0; j < world.traps.length; j++)
			{
				Trigger trigger = world.traps[j];
				
				if (!trigger.isActive())
				{
					continue;
				}

				int[] triggerBox = trigger.getBox();
				
				if (overlaps(hitBox, triggerBox))
				{
					switch (trigger.kind)
					{
						case 2:
						{
							if (sprite.velY >= 0)
							{
								sprite.setTouchingWall(true);
								sprite.velY = 0;
								
								// Only rightward speed is cancelled, so a sprite moving left keeps
								// its velX.
								if (sprite.velX > 0)
								{
									sprite.velX = 0;
								}
								
								// Each trigger kind has two table entries. For kind 2, (2<<1)+1
								// reads index 5.
								sprite.y = trigger.y - Trigger.triggerOffsets[(trigger.kind << 1) + 1];
							}
							
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only mode 0 zones hit sprites. A zone with a null box is skipped. Every active, solid sprite
	 * in the box takes the zone's value and marks the zone used.
	 */
	private static void resolveZoneHitsOnSprites()
	{
		for (int i = 0; i < world.zones.length; i++)
		{
			Zone zone = world.zones[i];
			
			int[] zoneBox = zone.getBox();
			
			if (zoneBox == null)
			{
				continue;
			}
			
			if (zone.mode != 0)
			{
				continue;
			}
			
			for (int j = 0; j < world.enemies.length; j++)
			{
				Sprite sprite = world.enemies[j];
				
				if (!sprite.isActive())
				{
					continue;
				}
				
				if (!sprite.isSolid())
				{
					continue;
				}
				
				if (overlaps(zoneBox, sprite.getHitBox()))
				{
					zone.setUsed(true);
					
					sprite.takeHit(zone.getValue());
					sprite.setHurt(true);
				}
			}
		}
	}
	
	/**
	 * Mode 1 zones hurt the player, but only while the player is alerted.
	 */
	private static void resolveZoneHitsOnPlayer()
	{
		for (int i = 0; i < world.zones.length; i++)
		{
			if (!world.zones[i].isActive())
			{
				continue;
			}
			
			if (!world.player.isAlerted())
			{
				continue;
			}
			
			if (world.zones[i].mode != 1)
			{
				continue;
			}
			
			int[] zoneBox = world.zones[i].getBox();
			
			if (zoneBox == null)
			{
				continue;
			}
			
			if (overlaps(zoneBox, world.player.getHitBox()))
			{
				world.zones[i].setUsed(true);
				
				world.player.takeHit(world.zones[i].getValue());
				
				world.player.setHurt(true);
			}
		}
	}	
	
	/**
	 * Mode 0 zones set other triggers to state 3. Kind 3 triggers are left to
	 * activateNearbyTriggers. Triggers already in state 4 are left unchanged.
	 */
	private static void triggerZoneEvents()
	{
		for (int i = 0; i < world.zones.length; i++)
		{
			Zone zone = world.zones[i];
			
			if (!zone.isActive())
			{
				continue;
			}
			
			if (zone.mode != 0)
			{
				continue;
			}
			
			int[] zoneBox = zone.getBox();
			
			for (int j = 0; j < world.traps.length; j++)
			{
				Trigger trigger = world.traps[j];
				
				if (trigger.kind == 3)
				{
					continue;
				}
				
				if (!trigger.isActive() || trigger.state == 4)
				{
					continue;
				}
				
				if (overlaps(zoneBox, trigger.getTriggerBox()))
				{
					zone.setUsed(true);
					
					trigger.setState(3);
				}
			}
		}
	}
	
	private static void getPlayerInfo()
	{						
		world.player.setOnSprite(false);
		
		/*
		 * Look for sprite underneath player
		 */
		int[] standBox = new int[4]; 

		// The table holds four ints per frame, so frame<<2 is the start of that frame's x offset,
		// y offset, width and height.
		standBox[0] = world.player.x + HitBoxTable.standingBoxes[world.player.frame << 2];
		standBox[1] = world.player.y + HitBoxTable.standingBoxes[(world.player.frame << 2) + 1];
		standBox[2] = HitBoxTable.standingBoxes[(world.player.frame << 2) + 2];
		standBox[3] = HitBoxTable.standingBoxes[(world.player.frame << 2) + 3];
									
		if (world.player.facing == 0)
		{
			// Mirrors the box about player.x. With x=100, offset 5 and width 10, the box starts at
			// 105 by default, and at 100-5-10=85 when facing is 0.
			standBox[0] = world.player.x - HitBoxTable.standingBoxes[(world.player.frame << 2)] - standBox[2];
		}
		
		for (int i = 0; i < world.enemies.length; i++)
		{
			Sprite sprite = world.enemies[i];
			
			if (!sprite.isActive())
			{
				continue;
			}
			
			if (!sprite.isSolid())
			{
				continue;
			}
			
			if (overlaps(standBox, sprite.getHitBox()))
			{
				world.player.setOnSprite(true);
			}
		}		
		
		/*
		 * Get sprite collisions
		 */
		int[] playerAttackBox = world.player.getAttackBox();
		
		// Sprite hurt flags are cleared here in every frame, before the player's attack sets them.
		for (int j = 0; j < world.enemies.length; j++)
		{
			world.enemies[j].setHurt(false);
		}
		
		// A null attack box means the player is not attacking this frame. The hurt flags above are
		// still cleared.
		if (playerAttackBox != null)
		{				
			for (int j = 0; j < world.enemies.length; j++)
			{
				if (!world.enemies[j].isActive())
				{
					continue;
				}
				
				if (!world.enemies[j].isSolid())
				{
					continue;
				}
				
				if (overlaps(playerAttackBox, world.enemies[j].getHitBox()))
				{
					world.player.setAttacking(true);
					
					world.enemies[j].takeHit(world.player.getAttackPower());
					
					world.enemies[j].setHurt(true);
				}
			}
		}
		
		/*
		 * Get door collisions
		 */
		for (int j = 0; j < world.doors.length; j++)
		{
			if (!world.doors[j].isActive())
			{
				continue;
			}
			
			int[] doorBox = world.doors[j].getBox();
			
			int[] playerHitBox = world.player.getHitBox();

			if (overlaps(playerHitBox, doorBox))
			{
				// The door tracks contact in the current frame only. It turns off as soon as the
				// player leaves it.
				world.doors[j].setOn(true);
			}
			else
			{
				world.doors[j].setOn(false);
			}
		}

		/*
		 * Get trigger collisions
		 */
		Player player = world.player;

		// The touching-wall flag is cleared even when the player is inactive and the trigger loop
		// is skipped.
		player.setTouchingWall(false);
		
		if (player.isActive())
		{
			int[] playerBox = player.getHitBox();

			for (int j = 0; j < world.traps.length; j++)
			{
				Trigger trigger = world.traps[j];
				
				if (!trigger.isActive() || trigger.kind == 3)
				{
					continue;
				}

				int[] triggerBox = trigger.getBox();
				
				if (overlaps(playerBox, triggerBox))
				{
					switch (trigger.kind)
					{
						case 2:
						{
							// The player only lands when not rising. When the trigger's timer is
							// zero or less, velX is set to the trigger's duration and
							// world.options.play is called. Otherwise only rightward speed is
							// cancelled.
							if (player.velY >= 0)
							{
								player.setTouchingWall(true);
								player.velY = 0;
								
								if (trigger.timer <= 0)
								{
									player.velX = trigger.duration;
									
									world.options.play(6, trigger.kind);
								}
								else
								if (player.velX > 0)
								{
									player.velX = 0;
								}
								
								player.y = trigger.y - Trigger.triggerOffsets[(trigger.kind << 1) + 1];
							}
							
							break;
						}
					}
				}
				
				// The stop box is tested for every active non-kind-3 trigger, whether or not the
				// main box overlapped. It cancels only rightward motion.
				int[] stopBox = trigger.getTriggerBox();
				
				if (overlaps(playerBox, stopBox))
				{
					if (player.velX > 0)
					{
						player.velX = 0;
					}
				}
			}
		}
	}
	
	/**
	 * Items are checked against active hotspots of any kind. An item that is not rising stops and
	 * its y is set to hotspot.y. itemBox is read once per item, before the hotspot loop.
	 */
	private static void resetItemsInHotspots()
	{
		/*
		 * Stop items from moving if they are inside hotspots
		 */
		for (int i = 0; i < world.items.length; i++)
		{
			Item item = world.items[i];
			
			int[] itemBox = item.getBox();
			
			for (int j = 0; j < world.buildings.length; j++)
			{
				Hotspot hotspot = world.buildings[j];
				
				if (!hotspot.isActive())
				{
					continue;
				}
				
				int[] hotspotBox = hotspot.getBox();
				
				int hotspotY = hotspot.y;
				
				if (overlaps(itemBox,  hotspotBox))
				{
					if (item.velY >= 0)
					{
						item.velX = 0;
						item.velY = 0;
						
						item.y = hotspotY;
					}
				}
			}
		}
	}

	/**
	 * The slope is sampled at item.x with no lookahead. Only an item at or past the surface is
	 * clamped. With a surface of 200+16-6=210, y=212 becomes 210 and y=205 is left alone.
	 */
	private static void clampItemsToBlocks()
	{
		for (int i = 0; i < world.items.length; i++)
		{
			Item item = world.items[i];
			
			int[] itemBox = item.getBox();
			
			for (int j = 0; j < world.slopes.length; j++)
			{
				Block block = world.slopes[j];
				
				if (!block.isActive())
				{
					continue;
				}
				
				int[] blockBox = block.getBox();
				
				if (overlaps(itemBox, blockBox))
				{
					short slope = Block.slopeOffset(block.shape, item.x - block.originX);
					
					if (item.y >= block.y + block.getHeight() - slope)
					{
						item.velX = 0;
						item.velY = 0;
						
						item.y = block.y + block.getHeight() - slope;
					}
				}
			}
		}
	}

	/**
	 * Player version of applySpriteInteractions. The ground and wall flags are cleared before any
	 * hotspot is tested.
	 */
	private static void checkHotspots()
	{
		world.player.setOnGround(false);		
		world.player.setWallContact(false);
		
		/*
		 * Get hotspot collisions
		 */
		for (int i = 0; i < world.buildings.length; i++)
		{
			Hotspot hotspot = world.buildings[i];
			
			if (!hotspot.isActive())
			{
				continue;
			}
			
			int[] hotspotBox = hotspot.getBox();
			
			int hotspotX = hotspot.x;
			int hotspotY = hotspot.y;
			int hotspotWidth = hotspot.width;
			int hotspotHeight = hotspot.height;
			int hotspotKind = hotspot.kind;
			
			int[] topBox = world.player.getTopBox();
			int[] bottomBox = world.player.getFeetBox();
			int[] leftBox = world.player.getLeftBox();
			int[] rightBox = world.player.getRightBox();
			
			switch (hotspotKind)
			{
				case 0:
				{
					if (world.player.velY < 0)
					{
						if (overlaps(hotspotBox, topBox))
						{
							world.player.y = hotspotY + hotspotHeight + world.player.bottomOffset;
							
							world.player.setVelocity(world.player.velX, 0);
							
							world.player.setOnGround(true);
						}
					}
					else
					{
						if (overlaps(hotspotBox, bottomBox))
						{
							world.player.y = hotspotY;
							
							world.player.setVelocity(world.player.velX, 0);
							
							world.player.setOnGround(true);
						}
					}
	
					if (world.player.velX < 0)
					{
						if (overlaps(hotspotBox, leftBox))
						{
							// Pushed out past the right edge by the full speed. For example, x=50,
							// width 20 and velX=-3 give 73.
							world.player.x = hotspotX + hotspotWidth + Math.abs(world.player.velX);
							
							world.player.setVelocity(0, world.player.velY);
						}
					}
					else
					if (world.player.velX > 0)
					{
						if (overlaps(hotspotBox, rightBox))
						{
							world.player.x = hotspotX - Math.abs(world.player.velX);
							
							world.player.setVelocity(0, world.player.velY);
						}
					}
					
					break;
				}
				case 1:
				{
					if (world.player.velY >= 0 && overlaps(hotspotBox, bottomBox))
					{
						if (!world.player.isAirborne())
						{
							world.player.y = hotspotY;
							
							world.player.setVelocity(world.player.velX, 0);
							
							world.player.setOnGround(true);
						}
						
						if (world.player.y + world.player.velY > hotspotY + hotspotHeight)
						{
							world.player.setFalling(false);
						}
					}
	
					break;
				}
				case 2:
				{
					if (overlaps(hotspotBox, bottomBox))
					{
						world.player.setWallContact(true);
					}
					
					break;
				}
			}
		}
	}	

	/**
	 * Collects each active item in state 0 that overlaps the player, then sets it to state 1, so
	 * it cannot be collected again while it stays in that state. Kinds with no case, such as 6,
	 * are still set to state 1. The result is always true.
	 */
	private static boolean checkItems()
	{
		/*
		 * Get item collisions
		 */

		Player player = world.player;
		
		int[] playerHitBox = player.getHitBox();

		/*
		 * Check item collision
		 */
		for ( int i = 0; i < world.items.length; i++)
		{
			Item item = world.items[i];
			
			if (!item.isActive())
			{
				continue;
			}
			
			if (item.state == 0)
			{
				int[] itemBox = item.getBox();

				if (overlaps(playerHitBox, itemBox))
				{
					switch (item.kind)
					{
						case 0:
						{
							player.heldItem = Item.itemValues[item.kind];
							break;
						}
						case 1:
						case 2:
						case 3:
						case 4:
						case 7:
						{
							player.setPoints(player.getPoints() + Item.itemValues[item.kind]);
							break;
						}
						case 5:
						{
							player.setHealth(player.getHealth() + Item.itemValues[item.kind]);
							break;
						}
						case 8:
						{
							// Kind 8 sets power level 1 and kind 9 sets level 2. The field is
							// written before setPowerLevel is called with it.
							player.powerLevel = 1;
							player.setPowerLevel(player.powerLevel);
							break;
						}
						case 9:
						{
							player.powerLevel = 2;
							player.setPowerLevel(player.powerLevel);
							break;
						}
					}

					item.setState(1);
				}
			}
		}
		
		return true;
	}	
	
	/**
	 * Player version of clampSpritesToBlocks. onBlock stays false when no active block touches the
	 * stand column.
	 */
	private static void checkStandingBlocks()
	{
		/*
		 * Float above blocks they're standing on
		 */
		
		boolean onBlock = false;
		
		Player player = world.player;
		
		for (int j = 0; j < world.slopes.length; j++)
		{
			if (!world.slopes[j].isActive())
			{
				continue;
			}
			
			Block block = world.slopes[j];
			
			int[] blockBox = block.getBox();
			int[] standBox = new int[] {player.x, player.y - 15, 1, 30 };
			
			if (overlaps(blockBox, standBox))
			{
				onBlock = true;
				
				int checkX = player.x + player.velX;
					
				short slope = Block.slopeOffset(block.shape, checkX - block.originX);
									
				player.snapToBlock(block.y + block.getHeight() - slope);
			}
		}
		
		player.setOnBlock(onBlock);
	}

	/**
	 * Only x distance is measured, so y is ignored. Triggers at x 110, 190 and 300 with the player
	 * at 100 work like this: the first pass sets 110 to state 4, since 10 is at most 20. The
	 * second pass then sets 190, since 90 is at most 100. 300 is left alone.
	 */
	private static void activateNearbyTriggers()
	{
		/*
		 * A kind 3 trigger close to the player sets off the others of that kind within a wider range
		 */
		boolean triggered = false;
		
		Player player = world.player;
		
		for (int i = 0; i < world.traps.length; i++)
		{
			Trigger trigger = world.traps[i];
			
			// State 4 marks triggers already set off, so they are skipped and setState is not
			// called again.
			if (trigger.kind == 3 && trigger.state != 4 && Math.abs(player.x - trigger.x) <= 20)
			{
				trigger.setState(4);
				
				triggered = true;
			}
		}
		
		if (triggered)
		{
			for (int i = 0; i < world.traps.length; i++)
			{
				Trigger trigger = world.traps[i];
				
				if (trigger.kind == 3 && trigger.state != 4 && Math.abs(player.x - trigger.x) <= 100)
				{
					trigger.setState(4);
				}
			}
		}
	}

	/**
	 * Each active sprite's stand box is built and mirrored the same way as the player's in
	 * getPlayerInfo, but from Sprite.standBoxes indexed by frame. onSprite is cleared for every
	 * sprite, inactive ones included.
	 */
	private static void checkSpritesOnPlayer()
	{
		/*
		 * Look for sprites standing on the player
		 */
		int[] playerHitBox = world.player.getHitBox();
		
		for (int i = 0; i < world.enemies.length; i++)
		{
			Sprite sprite = world.enemies[i];
			
			sprite.setOnSprite(false);
			
			if (!sprite.isActive())
			{
				continue;
			}
			
			int[] standBox = new int[4];
			
			standBox[0] = sprite.x + Sprite.standBoxes[sprite.frame << 2];
			standBox[1] = sprite.y + Sprite.standBoxes[(sprite.frame << 2) + 1];
			standBox[2] = Sprite.standBoxes[(sprite.frame << 2) + 2];
			standBox[3] = Sprite.standBoxes[(sprite.frame << 2) + 3];
			
			if (sprite.facing == 0)
			{
				standBox[0] = sprite.x - Sprite.standBoxes[sprite.frame << 2] - standBox[2];
			}
			
			if (overlaps(standBox, playerHitBox))
			{
				sprite.setOnSprite(true);
			}
		}
	}

	/**
	 * The sense box is chosen by senseKind, not by frame. No pass here clears the alerted flag, so
	 * an alerted sprite gets a new target each frame even after the player leaves its sense box.
	 */
	private static void checkSpriteSenses()
	{
		/*
		 * Sprites that sense the player keep following it
		 */
		Player player = world.player;
		
		int[] playerHitBox = player.getHitBox();
		
		for (int i = 0; i < world.enemies.length; i++)
		{
			Sprite sprite = world.enemies[i];
			
			if (!sprite.isActive())
			{
				continue;
			}
			
			int[] senseBox = new int[4];
			
			senseBox[0] = sprite.x + Sprite.senseBoxes[sprite.senseKind << 2];
			senseBox[1] = sprite.y + Sprite.senseBoxes[(sprite.senseKind << 2) + 1];
			senseBox[2] = Sprite.senseBoxes[(sprite.senseKind << 2) + 2];
			senseBox[3] = Sprite.senseBoxes[(sprite.senseKind << 2) + 3];
			
			if (sprite.facing == 0)
			{
				senseBox[0] = sprite.x - Sprite.senseBoxes[sprite.senseKind << 2] - senseBox[2];
			}
			
			if (overlaps(senseBox, playerHitBox))
			{
				sprite.setAlerted(true);
				sprite.setTarget(player.getTrackPoint());
			}
			
			if (sprite.isAlerted())
			{
				sprite.setTarget(player.getTrackPoint());
			}
		}
	}

	/**
	 * Edges count as touching, so boxes that only share an edge overlap. For {0,0,10,10} against
	 * {10,5,4,4}, the checks 0<=14, 10>=10, 0<=9 and 10>=5 all hold, giving true. A null box on
	 * either side gives false.
	 */
	private static boolean overlaps(int[] boxA, int[] boxB)
	{
		if (boxA != null && boxB != null)
		{
			if (boxA[0] <= boxB[0] + boxB[2] && boxA[0] + boxA[2] >= boxB[0] && boxA[1] <= boxB[1] + boxB[3]
					&& boxA[1] + boxA[3] >= boxB[1])
			{
				return true;
			}
			
			return false;
		}
		
		return false;
	}
}
