/*
 * Shows deployment-descriptor type mappings as nested groups, in three levels: a "TypeMappings"
 * group, one "TypeMapping" group per mapping with its language, and under it a "Maps" group with
 * one "Map" group per type map, showing the schema type and the mapsTo value. Both loops keep the
 * order of their source collections, and the optional parts are skipped when absent.
 */
package com.ixretia.wasp.management.console.web.webbean;

import com.ixretia.web.Context;
import com.ixretia.web.webbean.Group;
import com.ixretia.web.webbean.InitializationException;
import com.ixretia.web.webbean.WebBeanImpl;
import com.ixretia.web.webbean.WebBeanValue;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.ixretia.wasp.dd.TypeMapping;

/**
 * WebBean for TypeMappings.
 */
public class TypeMappingsBean extends WebBeanImpl {
    /**
     * Raw collection whose elements are cast to TypeMapping; any other type throws
     * ClassCastException.
     */
    private Collection typeMappings;

    /**
     * Constructor.
     * @param anContext   
     */
    public TypeMappingsBean(final Context anContext) {
        super(anContext);
    }

    public Collection getTypeMappings() {
        return typeMappings;
    }

    public void setTypeMappings(Collection anTypeMappings) {
        typeMappings = anTypeMappings;
    }

    protected void initializeBean(final Context anContext, Object anValue) throws InitializationException {
        // A null or empty collection renders nothing beyond the base initialization.
        if ((typeMappings != null) && (typeMappings.size() > 0)) {
            Group typeMappingsGroup = new Group(anContext);
            typeMappingsGroup.setName("typeMappingsGroup");
            typeMappingsGroup.setCaption("TypeMappings"); //$NON-NLS-1$
            addWebBean(typeMappingsGroup);

            Iterator iterator = typeMappings.iterator();
            TypeMapping typeMapping;
            Group typeMappingGroup;
            WebBeanValue languageBean;
            // The row variables are declared once and reassigned on each pass; every pass creates
            // new bean instances, so no child is shared between groups.
            List maps;
            Group mapsGroup;
            Iterator iteratorMaps;
            TypeMapping.TypeMap typeMap;
            Group mapGroup;
            WebBeanValue schemaTypeBean;
            WebBeanValue mapsToBean;
            while (iterator.hasNext()) {
                typeMapping = (TypeMapping) iterator.next();

                typeMappingGroup = new Group(anContext);
                typeMappingGroup.setName("typeMappingGroup");
                typeMappingGroup.setCaption("TypeMapping"); //$NON-NLS-1$
                typeMappingsGroup.addWebBean(typeMappingGroup);

                // The language row is always added, even when getLanguage returns null.
                languageBean = new WebBeanValue(anContext);
                languageBean.setCaption("language"); //$NON-NLS-1$
                languageBean.setName("language");
                languageBean.setValue(typeMapping.getLanguage());
                typeMappingGroup.addWebBean(languageBean);

                // A mapping without maps, whether null or empty, gets no "Maps" group, so it shows
                // only its language.
                maps = typeMapping.getMaps();
                if ((maps != null) && (maps.size() > 0)) {
                    mapsGroup = new Group(anContext);
                    mapsGroup.setName("mapsGroup");
                    mapsGroup.setCaption("Maps"); //$NON-NLS-1$
                    typeMappingGroup.addWebBean(mapsGroup);

                    iteratorMaps = maps.iterator();
                    while (iteratorMaps.hasNext()) {
                        // Each entry of the maps list must be a TypeMapping.TypeMap, or the cast
                        // throws ClassCastException.
                        typeMap = (TypeMapping.TypeMap) iteratorMaps.next();

                        mapGroup = new Group(anContext);
                        mapGroup.setName("mapGroup");
                        mapGroup.setCaption("Map"); //$NON-NLS-1$
                        mapsGroup.addWebBean(mapGroup);

                        // The schema type row is optional and shows the value's toString text.
                        if (typeMap.getSchemaType() != null) {
                            schemaTypeBean = new WebBeanValue(anContext);
                            schemaTypeBean.setCaption("schemaType"); //$NON-NLS-1$
                            schemaTypeBean.setName("schemaType");
                            schemaTypeBean.setValue(typeMap.getSchemaType().toString());
                            mapGroup.addWebBean(schemaTypeBean);
                        }

                        // mapsTo is always added, so every map group has at least one row.
                        mapsToBean = new WebBeanValue(anContext);
                        mapsToBean.setCaption("mapsTo"); //$NON-NLS-1$
                        mapsToBean.setName("mapsTo");
                        mapsToBean.setValue(typeMap.getMapsTo());
                        mapGroup.addWebBean(mapsToBean);
                    }
                }
            }
        }
        // Base initialization runs after the whole nested tree is built.
        super.initializeBean(anContext, anValue);
    }
}
