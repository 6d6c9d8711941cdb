// Stand-in for Forge's RegisterCapabilitiesEvent: posted on the mod bus so mods register capability types.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    /** register */
    public <T> void register(Class<T> type) {
        CapabilityManager.register(type);
    }
}
