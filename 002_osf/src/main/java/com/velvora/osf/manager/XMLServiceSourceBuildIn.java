/*
 * Loads services from every URL resource listed under "osf", ignoring configFile, and hands them
 * to the inherited loader. Outside development mode, any resource whose path ends in
 * osf_inner_service.xml is dropped first.
 */
package com.velvora.osf.manager;

import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.are.util.conf.source.UrlSource;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class XMLServiceSourceBuildIn extends XMLServiceSource {
    
    //—————————————————————ServiceSource接口实现——————————————————————
    /**
     * 配置文件被忽略，从"osf"对应的URL资源加载；非开发模式下排除osf_inner_service.xml
     */
    @Override
    public ServiceMeta[] getServiceMetas(ServiceManager manager) throws Exception {
        List<ConfigurationSource> allCfs = new ArrayList<ConfigurationSource>();
        List<ConfigurationSource> clasCfg = ConfigurationSource.listUrlSources("osf");
        allCfs.addAll(clasCfg);
        // Removal works on the copy allCfs while iterating the original list, so every matching
        // resource is dropped.
        if (!manager.getConfig().isDevelopmentMode()) {
            for (ConfigurationSource cs : clasCfg) {
                if (cs instanceof UrlSource) {
                    URL url = ((UrlSource)cs).getUrl();
                    if (url.getPath() != null && url.getPath().endsWith("osf_inner_service.xml")) {
                        allCfs.remove(cs);
                    }
                }
            }
        }
        return this.loadFromConfigurationSources(allCfs).toArray(new ServiceMeta[0]);
    }
    
}
