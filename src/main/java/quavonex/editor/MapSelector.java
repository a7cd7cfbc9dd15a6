/*
 * Edits a GameMap valued property of some object through a button that shows the current map and
 * opens a map chooser. A confirmed choice is written back through the property interface and the
 * button is then reloaded from the object.
 */
package quavonex.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import quavonex.model.GameMap;
import quavonex.model.PropertyInterface;

/** selector for GameMap properties */
public class MapSelector<Obj>
extends AbstractPropertyAdaptor<Obj>
{
	public MapSelector(String label, PropertyInterface<Obj, GameMap> iface, final MapChooserDialog chooser)
	{
		this.label = label;
		this.iface = iface;
		
		component = new JPanel();
		
		button = new JButton();
		
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Obj obj = getCurrentObject();
				
				if(obj != null) {
					// The chooser starts from the current selection; a cancelled choice changes
					// nothing.
					if(chooser.chooseMap(selected)) {
						selected = chooser.getSelectedMap();
						commit();
						refresh();
					}
				}
			}			
		});
		
		component.add(button);
	}
	
	public String getLabel()
	{ return label; }
	
	public JComponent getEditorComponent()
	{ return component; }
	
	public void refresh()
	{
		Obj obj = getCurrentObject();
		
		if(obj != null)
			selected = iface.getPropertyValue(obj);
		else
			selected = null;
		
		if(selected != null)
			button.setText(Labels.describe(selected));
		else
			button.setText("none");
		
		// Disabled when there is no object or the property is disabled for it; the button too, as a
		// panel's state does not reach its children.
		component.setEnabled(obj != null && iface.isPropertyEnabled(obj));
		button.setEnabled(component.isEnabled());
	}
	
	/**
	 * A null selection leaves the property as it is, but commit listeners are still notified.
	 */
	public void commit()
	{
		Obj obj = getCurrentObject();
		
		if(obj != null && selected != null) {
			iface.setPropertyValue(obj, selected);
		}
		
		onCommit();
	}
	
	public boolean isPropertyEnabled()
	{
		Obj obj = getCurrentObject();
		
		if(obj != null && iface.isPropertyEnabled(obj))
			return true;
		
		return false;
	}
	
	private JPanel component;
	private JButton button;
	private String label;
	private PropertyInterface<Obj, GameMap> iface;
	private GameMap selected = null;
}
