/*
 * Runs a Bukkit plug-in that loads a key:value config file, writing defaults on first run. It then
 * starts Swing timers for periodic garbage collection, the LagCheck memory warning and a sweep of
 * old dropped items. The item list and the lightning flag are shared with the ClearItems and
 * StopLightning listeners, which are registered at the end of onEnable. The isDynamicOn,
 * isChecking and isClearOn flags keep a second timer from being made while one exists; onDisable
 * stops the timers and clears those flags. The lag and gc commands report heap use, toggle
 * features or force collection.
 */
package com.lanbelix.lag;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Scanner;

import javax.swing.Timer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.plugin.java.JavaPlugin;

public class Lag extends JavaPlugin
{
	/**
	 * Static, so it outlives a disable and enable; keys read on a later enable overwrite earlier
	 * values, but keys dropped from the file remain.
	 */
	static Hashtable<String,String> config = new Hashtable<String,String>();
	/**
	 * Filled on the server thread by ClearItems and emptied by the sweep, which also runs there
	 * through the scheduler.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	Timer timer;
	Timer ic;
	LagCheck check;
	/**
	 * isDynamicOn records that dynamic() has made the GC timer; isGoing records whether that timer
	 * is currently running, and /lag dynamic toggles it.
	 */
	boolean isDynamicOn;
	boolean isGoing;
	boolean isChecking;
	boolean stopLightning;
	boolean isClearOn;
	public void onEnable()
	{
		getLogger().info("Enabling LagPlugin!");

		// Relative to the server's working directory; this local name hides the static config map,
		// hence Lag.config below.
		File config = new File("plugins/LagPlugin/config.txt");

		if(!config.exists())
		{
			File dir = new File("plugins/LagPlugin");

			if(!dir.exists())
			{
				getLogger().info("Creating Plugin Directory...");
				try
				{
					dir.mkdir();
				}
				catch(Exception e)
				{
					getLogger().info("Unable to create Directory");
				}
			}
			try
			{		
				config.createNewFile();
				PrintWriter out = new PrintWriter(new FileOutputStream(config),true);

				out.println("dynamic:on");
				out.println("dynamictime:10000");
				out.println("stoplightning:on");
				out.println("clearitems:on");
				out.println("clearitemsduration:1"); // In minutes.
				out.println("clearitemsinterval:1");
				out.close();
				
				File info = new File("plugins/LagPlugin/info.txt");
				if(!info.exists())
				{
					try
					{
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
					}
					catch(Exception e)
					{
						
					}
				}
			}
			catch(Exception e)
			{
				getLogger().info("Unable to create Directory and File! "+e.getMessage());
			}
		}

		// Any failure here, such as a missing file or a line without a colon, puts all six
		// defaults, overwriting keys already read from earlier lines.
		try(Scanner sc = new Scanner(config))
		{
			String temp;
			String[] temps;
			while(sc.hasNext())
			{
				temp = sc.nextLine();
				temps = temp.split(":");
				// Splits on every colon, so dynamictime:10000 gives key dynamictime and value
				// 10000, and anything after a second colon is dropped.
				Lag.config.put(temps[0], temps[1]);
			}
		}
		catch(Exception e)
		{
			getLogger().info("Unable to read config file, using default config");
			Lag.config.put("dynamic", "on");
			Lag.config.put("dynamictime", "10000");
			Lag.config.put("stoplightning", "on");
			Lag.config.put("clearitems", "on");
			Lag.config.put("clearitemsduration", "1");
			Lag.config.put("clearitemsinterval", "1");
		}

		// The keys dynamic, stoplightning and clearitems must be in the map, since their values
		// are compared without a null check.
		if(Lag.config.get("dynamic").equals("on") && !isDynamicOn)
		{
			getLogger().info("Enabling dynamic garbage cleanup!");
			isDynamicOn = true;
			isGoing = true;
			dynamic();
		}

		// LagCheck starts its one-second memory check from its constructor, so one instance is
		// made per enable.
		if(!isChecking)
		{
			check = new LagCheck(this);
			isChecking = true;
		}

		if(Lag.config.get("stoplightning").equals("on"))
		{
			getLogger().info("Will Stop All Lightning!");
			stopLightning = true;
		}
		
		if(Lag.config.get("clearitems").equals("on") && !isClearOn)
		{
			getLogger().info("Enabling item clearing, with item life of "+Integer.parseInt(Lag.config.get("clearitemsduration")));
			// The thread only builds and starts the timer and then ends; the timer's own thread
			// does the firing.
			Thread itemclear = new Thread(new Runnable(){
				@Override
				public void run()
				{
					// Swing Timer callbacks run on the Swing event thread, so the timer below
					// hands each check to the server thread, which spawns the items and owns them.
					final ActionListener sweep = new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								int ticks;
								for(int i=0; i<items.size();i++)
								{
									// Ticks become whole minutes at 20 ticks a second with integer
									// division: 2500 ticks gives 125 seconds, then 2 minutes, so a
									// duration of 1 removes the item.
									ticks = items.get(i).getTicksLived();
									ticks/=20;
									ticks/=60;
									// An item that was picked up, merged or despawned ages no more,
									// so it is dropped from the list too.
									if(ticks>=Integer.parseInt(Lag.config.get("clearitemsduration")) || !items.get(i).isValid())
									{
										items.get(i).remove();
										items.remove(items.get(i));
										// the next item has moved into this index
										i--;
									}
								}
							}
							catch(Exception e1)
							{
								// Any exception ends this sweep early; only index errors are
								// logged, and the next timer tick starts over.
								if(e1 instanceof IndexOutOfBoundsException)
								{
									getLogger().info("AIOOBE");
								}
							}
						}
					};
					// This constructor's delay also sets the initial delay, so the first check
					// runs at once; setDelay below changes only the period after that.
					Timer t = new Timer(0,new ActionListener()
					{
						@Override
						public void actionPerformed(final ActionEvent e)
						{
							getServer().getScheduler().scheduleSyncDelayedTask(Lag.this, new Runnable()
							{
								@Override
								public void run()
								{
									sweep.actionPerformed(e);
								}
							});
						}
					});
					// Minutes to milliseconds: an interval of 1 gives 60000.
					t.setDelay(Integer.parseInt(Lag.config.get("clearitemsinterval"))*60*1000);
					t.start();
					ic = t;
				}
			});
			itemclear.start();
			isClearOn=true;
		}
		getLogger().info("Registering Event Handlers");
		// Listeners are registered on every enable and keep a reference to this instance for its
		// flags and item list.
		getServer().getPluginManager().registerEvents(new StopLightning(this), this);
		getServer().getPluginManager().registerEvents(new ClearItems(this), this);
		
		getLogger().info("LagPlugin Enabled");
	}

	public void onDisable()
	{
		// Stops the timers, which would keep firing and keep this plug-in after it is disabled.
		// The flags are cleared, so that the next enable starts the timers again.
		if(timer!=null)
		{
			timer.stop();
		}
		if(ic!=null)
		{
			ic.stop();
		}
		if(check!=null && check.timer!=null)
		{
			check.timer.stop();
		}
		isDynamicOn = isGoing = isChecking = isClearOn = false;
		getLogger().info("LagPlugin Disabled");
	}

	public boolean onCommand(CommandSender s,Command cmd, String label, String[] args)
	{
		if(cmd.getName().equalsIgnoreCase("lag"))
		{
			if(args.length>0)
			{
				// Each subcommand needs an operator, but anyone who runs /lag still gets the
				// memory report below.
				if(args[0].equalsIgnoreCase("dynamic") && s.isOp())
				{
					if(isGoing)
					{
						isGoing=false;
						getLogger().info("Turning off dynamic memory management");
						s.sendMessage("Turning DMM off");
						timer.stop();
					}
					else
					{
						getLogger().info("Turning dynamic memory management on!");
						s.sendMessage("Turning DMM on");
						// A timer made earlier is restarted; otherwise dynamic() builds one, whose
						// first collection runs at once.
						if(isDynamicOn)
						{
							timer.start();
						}
						else
						{
							isDynamicOn = true;
							dynamic();
						}
						isGoing=true;
					}
				}
				if(args[0].equalsIgnoreCase("lightning") && s.isOp())
				{
					if(stopLightning)
					{
						getLogger().info("Turning lightning on");
						s.sendMessage("Turning lightning on");
						stopLightning=false;
					}
					else
					{
						getLogger().info("Turning lightning off");
						s.sendMessage("Turning lightning off");
						stopLightning=true;
					}
				}
			}
			// Percentages of the heap currently reserved: with 1000 MB total and 250 MB free, used
			// is 75 and free is 25.
			float used = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
			used/=(float)Runtime.getRuntime().totalMemory();
			used*=100;
			float free = Runtime.getRuntime().freeMemory();
			free/=(float)Runtime.getRuntime().totalMemory();
			free*=100;
			s.sendMessage("Used: "+used+"%");
			s.sendMessage("Free: "+free+"%");
			s.sendMessage("Max: "+Runtime.getRuntime().totalMemory());
			return true;
		}
		else if(cmd.getName().equalsIgnoreCase("gc") && s.isOp())
		{
			s.sendMessage("Garbage Cleaning and Finalization Started!");
			Runtime.getRuntime().runFinalization();
			Runtime.getRuntime().gc();
			float free = Runtime.getRuntime().freeMemory();
			free/=(float)Runtime.getRuntime().totalMemory();
			free*=100;
			s.sendMessage("Cleanup Complete! Free: "+free+"%");
			return true;
		}
		else return false;
	}

	/**
	 * Builds the GC timer on a separate thread and stores it in timer; it fires at once, then
	 * every dynamictime milliseconds, off the server thread.
	 */
	public void dynamic()
	{
		Thread t = new Thread(new Runnable(){

			@Override
			public void run() 
			{
				Timer time = new Timer(0,new ActionListener(){
					@Override
					public void actionPerformed(ActionEvent e)
					{
						Runtime.getRuntime().runFinalization();
						Runtime.getRuntime().gc();
					}
				});
				Lag.this.timer=time;
				time.setDelay(Integer.parseInt(config.get("dynamictime")));
				time.start();
			}
		});
		t.setName("Dynamic Garbage Cleanup Services (LagPlugin)");
		t.start();
	}

}
