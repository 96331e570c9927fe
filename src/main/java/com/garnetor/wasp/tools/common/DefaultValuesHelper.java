package com.garnetor.wasp.tools.common;

import com.ixretia.wasp.mtom.MtomXopHelper;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;

/**
 * Default values of the SOAP engine's settings, from <defaultValues name="main"> of wasp/conf.
 */
public class DefaultValuesHelper {
    private static final DefaultValuesHelper instance = new DefaultValuesHelper();

    public interface Config {
        /** auto, always, always-including-faults or never */
        String getUseMtomXop();
    }

    public static DefaultValuesHelper getInstance() {
        return instance;
    }

    /** The configured useMtomXop value; auto when none is set. */
    public String getDefaultUseMtomXop() {
        Configurable c = Configurator.getConfigurable("defaultValues", "main");
        return MtomXopHelper.parseUseMtomXop(c == null ? null : ((Config) c.narrow(Config.class)).getUseMtomXop());
    }
}
