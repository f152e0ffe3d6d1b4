import com.mojang.minecraft.MinecraftApplet;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's applet, given its parameters by the launcher instead of a browser.
 */
@SuppressWarnings("serial")
public class MainApplet extends MinecraftApplet {
    
    /**
     * Parameters put by {@link ServerDialog}.
     */
    private Map<String, String> parameters = new HashMap<String, String>();
    
    /**
     * Sets the value of a parameter.
     * 
     * @param   name    Name of the parameter
     * @param   value   Its value
     */
    public void putParameter(String name, String value) {
        this.parameters.put(name, value);
    }
    
    /* (non-Javadoc)
     * @see java.applet.Applet#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String name) {
        return this.parameters.get(name);
    }
}
