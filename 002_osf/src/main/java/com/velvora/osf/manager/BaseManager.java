/*
 * Keeps three insertion-ordered indexes of service metadata, by code, by name and by alias, and
 * answers lookup, listing, add and remove calls against them. initManager asks the subclass for
 * every definition through loadServiceMetas, creates any missing map, then indexes each
 * definition, so a later entry with the same key replaces an earlier one. Name lookups fall back
 * to the alias index, and listing reads the name index.
 */
package com.velvora.osf.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.lang.StringX;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;

import java.util.LinkedHashMap;

public abstract class BaseManager extends ServiceManager
{
    private LinkedHashMap<String, ServiceMeta> codeIndexPool;

    private LinkedHashMap<String, ServiceMeta> nameIndexPool;
    private LinkedHashMap<String, ServiceMeta> aliasIndexPool;

    @Override
    protected void initManager() throws A3Exception
    {
        // Definitions are loaded before the maps exist, so a subclass's loadServiceMetas must not
        // call the lookup methods.
        ServiceMeta[] svcDef = loadServiceMetas();

        // Maps are created only when null, so a second initManager run keeps earlier entries and
        // overlays the new ones.
        if (codeIndexPool == null)
        {
            codeIndexPool = new LinkedHashMap<>();
            codeIndexPool.clear();
        }
        if (nameIndexPool == null)
        {
            nameIndexPool = new LinkedHashMap<>();
            nameIndexPool.clear();
        }
        if (aliasIndexPool == null)
        {
            aliasIndexPool = new LinkedHashMap<>();
            aliasIndexPool.clear();
        }

        // A null result leaves all three maps empty.
        if (svcDef != null)
        {
            for (int i = 0; i < svcDef.length; i++)
            {
                ServiceMeta meta = svcDef[i];
                // Null codes and names are stored as null keys, while a null alias is skipped.
                codeIndexPool.put(meta.getCode(), meta);
                nameIndexPool.put(meta.getName(), meta);
                if (meta.getAlias() != null)
                    aliasIndexPool.put(meta.getAlias(), meta);
            }
        }
    }

    @Override
    public ServiceMeta[] getMetas()
    {
        if (nameIndexPool == null)
            return new ServiceMeta[0];

        // Each name key yields one meta, so two metas sharing a name are listed once, as the later
        // one.
        return nameIndexPool.values().toArray(new ServiceMeta[0]);
    }

    /**
     * 从各种服务源读取所有的服务定义
     * 
     * @return
     * @throws A3Exception
     */
    protected abstract ServiceMeta[] loadServiceMetas() throws A3Exception;

    @Override
    public ServiceMeta getServiceMetaByCode(String code)
    {
        // Null or empty keys return null without touching the maps.
        if (StringX.isEmpty(code))
            return null;

        return codeIndexPool.get(code);
    }

    @Override
    public ServiceMeta getServiceMetaByName(String name)
    {
        if (StringX.isEmpty(name))
            return null;

        // Example: if "x" is not a name but is the alias of meta M, the name index misses and M
        // comes from the alias index.
        ServiceMeta def = nameIndexPool.get(name);
        if (def == null)
            return aliasIndexPool.get(name);

        return def;
    }

    @Override
    protected void shutdownManager()
    {

    }

    @Override
    public void removeServiceMeta(String serviceId)
    {
        // The id is removed as both a name key and a code key; the meta it names also leaves the
        // other index and the alias index.
        ServiceMeta byName = nameIndexPool.remove(serviceId);
        // The meta matched by code wins over the one matched by name when the id hits both.
        ServiceMeta sm = codeIndexPool.remove(serviceId);
        if (sm == null)
            sm = byName;
        if (sm != null)
        {
            // The two-argument remove drops a key only while it still maps to this same meta, so
            // another meta's entry under that key stays.
            nameIndexPool.remove(sm.getName(), sm);
            codeIndexPool.remove(sm.getCode(), sm);
        }
        // The alias is removed by key alone, whichever meta holds it now.
        if (sm != null && sm.getAlias() != null)
            aliasIndexPool.remove(sm.getAlias());
    }

    @Override
    public void addServiceMeta(ServiceMeta meta)
    {
        // Any meta already under this name or code is replaced, but its other keys stay indexed.
        nameIndexPool.put(meta.getName(), meta);
        codeIndexPool.put(meta.getCode(), meta);
        if (meta.getAlias() != null)
            aliasIndexPool.put(meta.getAlias(), meta);
    }


    public String getServiceDescribe()
    {
        return "AmarOSF接口服务";
    }

    public String getServiceProvider()
    {
        return "Velvora Technology Co., Ltd";
    }


    public String getServiceVersion()
    {
        return "1.0";
    }

}
