/*
 * Holds one trigger's 16-bit command word and writes it back to the map bank. getCommand builds a
 * fresh Command on each call, so changes to that object take effect only through setCommand.
 */
package quavonex.model;

public class Trigger
{
	private int command;
	
	public static PropertyInterface<Trigger, Command> propertyCommand()
	{
		return new AbstractPropertyInterface<Trigger, Command>()
		{
			@Override
			public Command getPropertyValue(Trigger obj)
			{
				return obj.getCommand();
			}

			@Override
			public void setPropertyValue(Trigger obj, Command value)
			{
				obj.setCommand(value);
			}

			@Override
			public boolean isValidPropertyValue(Trigger obj, Command value) 
			{
				// Accepts raw values 0x0000-0x0fff only.
				if (value.getRawValue() < 0 || value.getRawValue() > 0x0fff)
					return false;
				return true;
			}
		};
	}
	
	public Trigger()
	{
		command = 0x0000;
	}
	
	public Trigger(int command)
	{
		this.command = command;
	}

	public int save(Saga2 rom, int addr)
	{
		return rom.writeWord(GameMap.BANK, addr, command);
	}
	
	public Command getCommand()
	{
		return new Command(command);
	}
	
	/**
	 * Keeps the command's raw value, type byte included.
	 */
	public void setCommand(Command c)
	{
		command = c.getRawValue();
	}
}
