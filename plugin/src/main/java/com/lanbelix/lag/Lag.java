package com.lanbelix.lag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

import javax.swing.Timer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main State of Lag Plugin
 */
public class Lag extends JavaPlugin {
	// Configuration Creation
	static Hashtable<String,String> config = new Hashtable<String,String>();
	ArrayList<Item> items = new ArrayList<Item>();
	Timer timer;
	Timer ic;
	LagCheck check;
	boolean isDynamicOn,isGoing,isChecking,stopLightning,isClearOn;
	/**
	 * Initiates when plugin is enabled, checks input and current state
	 */
	@Override
	public void onEnable(){
		getLogger().info("Enabling LagPlugin!");
		// Start up Metrics for statistics
		try {
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			// Report and continue without Metrics
			getLogger().info("Unable to start Metrics! " + e.getMessage());
		}
		// Creating Config Files, if one does not already exist
		File config = new File("plugins/LagPlugin/config.txt");
		// Defaults and info.txt are written only when config.txt is absent, so an existing file is
		// never overwritten.
		if(!config.exists()){
			// Create a default config?
			File dir = new File("plugins/LagPlugin");
			if(!dir.exists()){
				getLogger().info("Creating Plugin Directory...");
				try{
					dir.mkdir();
				}catch(Exception e){
					getLogger().info("Unable to create Directory");
				}
			}
			try{// try to create one
				config.createNewFile();
				PrintWriter out = new PrintWriter(new FileOutputStream(config),true);
				out.println("dynamic:on");
				out.println("dynamictime:10000");
				out.println("stoplightning:on");
				out.println("clearitems:on");
				out.println("clearitemsduration:1");
				out.println("clearitemsinterval:1");
				out.println("moreinfo:on");
				out.close();
				// Info file
				File info = new File("plugins/LagPlugin/info.txt");
				if(!info.exists()){
					try{
						info.createNewFile();
						PrintWriter o = new PrintWriter(new FileOutputStream(info),true);
						o.println("***INFO***");
						o.println("LagPlugin:  A simplistic plugin that allows servers to dynamically monitor server memory \nusage, and manually run the garbage cleanup services provided by Java");
						o.println("***CONFIG VARIABLES***");
						o.println("dynamic: Should LagPlugin dynamically run Garbage Cleanup? (Default: on)");
						o.println("dynamictime: The time in milliseconds that Garbage Cleanup will be run if dynamic:on (Default: 10)");
						o.println("stoplightning: Should LagPlugin cancel all lightning strikes? (Default: on)");
						o.println("clearitems: Should LagPlugin clear floating items? Uses the time set by clearitemsduration. (Default: on)");
						o.println("clearitemsduration: The length of time a floating item will be allowed to survive (In Minutes). (Default: 1)");
						o.println("Tip: The value of clearitemsduration will work best if its a multiple of the value of clearitemsinterval.  Either way it will work.");
						o.println("clearitemsinterval: The length of time between each check LagPlugin will make for items laying on the ground. (Default: 1)");
						o.close();
					}catch(Exception e){
						
					}
				}
			}catch(Exception e){// if that fails, report it
				getLogger().info("Unable to create Directory and File! " + e.getMessage());
			}
		}
		// Actually creating config state
		try(Scanner sc = new Scanner(config)){
			while(sc.hasNext()){
				String line = sc.nextLine();
				// Only the text between the first and second ':' is kept as the value. A line with
				// no ':' or an empty value throws, which ends the whole read and falls into the
				// default branch.
				String[] pair = line.split(":");
				Lag.config.put(pair[0],pair[1]);
			}
		}catch(Exception e){
			getLogger().info("Unable to read config file, using default config");
			// This branch sets all seven keys to the defaults the config file is written with.
			Lag.config.put("dynamic","on");
			Lag.config.put("dynamictime","10000");
			Lag.config.put("stoplightning","on");
			Lag.config.put("clearitems","on");
			Lag.config.put("clearitemsduration","1");
			Lag.config.put("clearitemsinterval","1");
			Lag.config.put("moreinfo","on");
		}
		// A config file of the earlier version has no moreinfo key, so it gets the default.
		Lag.config.putIfAbsent("moreinfo","on");
		// Checking to see if dynamic memory management should be enabled on load
		if(Lag.config.get("dynamic").equals("on")){
			// These flags stop a second enable from starting another timer or another LagCheck.
			if(!isDynamicOn){
				getLogger().info("Enabling dynamic garbage cleanup!");
				isDynamicOn = true;
				isGoing = true;
				dynamic();
			}
		}
		// Generates the LagCheck object
		if(!isChecking){
			check = new LagCheck(this);
			isChecking = true;
		}
		// Determines if all lightning should be killed
		if(Lag.config.get("stoplightning").equals("on")){
			getLogger().info("Will Stop All Lightning!");
			stopLightning = true;
		}
		// Determines if items should be cleared
		if(Lag.config.get("clearitems").equals("on")){
			if(!isClearOn){
				getLogger().info("Enabling item clearing, with item life of " + Integer.parseInt(Lag.config.get("clearitemsduration")));
				Thread itemclear = new Thread(new Runnable(){
					@Override
					public void run() {
						// Swing timers fire on the Swing event thread, so the timer below hands
						// each sweep to the server thread, which spawns the items and owns them.
						final ActionListener sweep = new ActionListener(){
							@Override
							public void actionPerformed(ActionEvent e) {
								try{
									for(int i = 0; i<items.size(); i++){
										// Converts ticks to whole minutes at 20 ticks per second.
										// For example, 2400 ticks is 120 s, which is 2 minutes.
										// Integer division truncates, so 2399 ticks counts as 1
										// minute.
										int ticks = items.get(i).getTicksLived();
										ticks /= 20;
										ticks /= 60;
										// An item that was picked up, merged or despawned ages no
										// more, so it is dropped from the list too.
										if(ticks>=Integer.parseInt(Lag.config.get("clearitemsduration"))||!items.get(i).isValid()){
											// The entity is removed from the world first, then
											// dropped from the tracked list by identity.
											items.get(i).remove();
											items.remove(items.get(i));
											// stay on this index, the next item has moved into it
											i--;
										}
									}
								}catch(Exception e1){
									// Only index errors are logged; every other exception in the
									// sweep is ignored.
									if(e1 instanceof IndexOutOfBoundsException){
										getLogger().info("AIOOBE");
									}
								}
							}
						};
						ic = new Timer(0,new ActionListener(){
							@Override
							public void actionPerformed(final ActionEvent e) {
								getServer().getScheduler().scheduleSyncDelayedTask(Lag.this, new Runnable(){
									@Override
									public void run() {
										sweep.actionPerformed(e);
									}
								});
							}
						});
						// The timer was built with a delay of 0, and setDelay changes only the
						// repeat delay, so the first sweep runs at once and later ones follow
						// every interval. A value of 1 gives 1 * 60000 = 60000 ms.
						ic.setDelay(Integer.parseInt(Lag.config.get("clearitemsinterval"))*60000);
						ic.start();
					}
				});
				itemclear.start();
				isClearOn = true;
			}
		}
		// Registers all event handlers
		getLogger().info("Registering Event Handlers");
		getServer().getPluginManager().registerEvents(new StopLightning(this), this);
		getServer().getPluginManager().registerEvents(new ClearItems(this), this);
		// Informs user of success
		getLogger().info("LagPlugin Enabled");
	}

	/**
	 * Occurs when LagPlugin is Disabled
	 */
	@Override
	public void onDisable(){
		// Stops the timers, which would keep firing and keep this plug-in after it is disabled.
		// The flags are cleared, so that the next enable starts the timers again.
		if(timer!=null){
			timer.stop();
		}
		if(ic!=null){
			ic.stop();
		}
		if(check!=null&&check.timer!=null){
			check.timer.stop();
		}
		isDynamicOn = isGoing = isChecking = isClearOn = false;
		getLogger().info("LagPlugin Disabled");
	}
	
	/**
	 * Runs the commands table
	 */
	@Override
	public boolean onCommand(CommandSender s,Command cmd,String label, String[] args){
		// Begins checking commands
		if(cmd.getName().equalsIgnoreCase("lag")&&s.hasPermission("lag.lag")){
			// Checks for the toggle command
			if(args.length>0){
				// Subcommands are checked independently, and the memory report below is sent after
				// any of them.
				if(args[0].equalsIgnoreCase("dynamic")&&s.hasPermission("lag.dynamic")){
					// Toggling logic
					if(isGoing){ // if its on, then turn it off
						isGoing = false;
						getLogger().info("Turning off dynamic memory management");
						s.sendMessage("Turning DMM off");
						timer.stop();
					}else{// else turn it on
						getLogger().info("Turning dynamic memory management on!");
						s.sendMessage("Turning DMM on");
						// isDynamicOn tells apart a timer that already exists from one that was
						// never created.
						if(isDynamicOn){// if its already been turned on once, then restart timer
							timer.start();
						}else{// else start up dynamic GC
							isDynamicOn = true;
							dynamic();
						}
						isGoing = true;
					}
				}
				if(args[0].equalsIgnoreCase("clearitems")&&s.hasPermission("lag.clearitems")){
					if(ic==null){
						// no clearing timer was made, as clearitems is off
						s.sendMessage("Item clearing is not enabled in config.txt!");
					}else if(ic.isRunning()){
						ic.stop();
						s.sendMessage("Stopped clearing items!");
					}else{
						ic.start();
						s.sendMessage("Started clearing items!");
					}
				}
				if(args[0].equalsIgnoreCase("lightning")&&s.hasPermission("lag.lightning")){
					// Lightning toggle logic
					if(stopLightning){
						getLogger().info("Turning lightning on");
						s.sendMessage("Turning lightning on");
						stopLightning = false;
					}else{
						getLogger().info("Turning lightning off");
						s.sendMessage("Turning lightning off");
						stopLightning = true;
					}
				}
			}
			// Returns values of the memory state of the server
			float used = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			used /= Runtime.getRuntime().totalMemory();
			used *= 100;
			float free = Runtime.getRuntime().freeMemory();
			free /= Runtime.getRuntime().totalMemory();
			free *= 100;
			// Sends information to user
			s.sendMessage("Used: " + used + "%");
			if(config.get("moreinfo").equals("on")){
				s.sendMessage("In Bytes: " + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()));
			}
			s.sendMessage("Free: " + free + "%");
			if(config.get("moreinfo").equals("on")){
				s.sendMessage("In Bytes: " + (Runtime.getRuntime().freeMemory()));
			}
			s.sendMessage("Max: " + Runtime.getRuntime().totalMemory());
			if(config.get("moreinfo").equals("on")){
				s.sendMessage("In Bytes: " + Runtime.getRuntime().totalMemory());
			}
			return true;
		}
		//GC runner command, needs the lag.gc permission
		if(cmd.getName().equalsIgnoreCase("gc")&&s.hasPermission("lag.gc")){
			//Normal GC stuff
			s.sendMessage("Garbage Cleaning and Finalization Started!");
			// Finalization runs before the collection, so objects that were finalized can be
			// reclaimed in the same pass.
			System.runFinalization();
			System.gc();
			float free = Runtime.getRuntime().freeMemory();
			free /= Runtime.getRuntime().totalMemory();
			free *= 100;
			s.sendMessage("Cleanup Complete! Free: " + free + "%");
			return true;
		}
		// Returned for an unknown command or a missing permission.
		return false;
	}

	/*
	 * Creates a dynamic memory management system
	 */
	public void dynamic(){
		// This thread exits right after starting the timer. The timer keeps firing on its own
		// thread.
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				// Runs a timer to be used
				timer = new Timer(0,new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e) {
						Runtime.getRuntime().runFinalization();
						System.gc();
					}
				});
				// Sets up timer to run on a delay
				timer.setDelay(Integer.parseInt(config.get("dynamictime")));
				timer.start();
			}
		});
		t.setName("Dynamic Garbage Cleanup Services (LagPlugin)");
		t.start();
	}
}
