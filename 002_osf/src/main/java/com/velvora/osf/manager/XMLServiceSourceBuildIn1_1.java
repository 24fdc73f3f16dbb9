/*
 * Loads services in the 1.1 format from every URL resource listed under "osf", ignoring
 * configFile. All sources go straight to the inherited parser, with no development-mode filter.
 */
package com.velvora.osf.manager;

import com.velvora.are.util.conf.ConfigurationSource;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;

import java.util.ArrayList;
import java.util.List;

class XMLServiceSourceBuildIn1_1 extends XMLServiceSource1_1 {
    
    //—————————————————————ServiceSource接口实现——————————————————————
    /**
     * 配置文件被忽略，从"osf"对应的URL资源加载
     */
    @Override
    public ServiceMeta[] getServiceMetas(ServiceManager manager) throws Exception {
        List<ConfigurationSource> allCfs = new ArrayList<ConfigurationSource>();
        List<ConfigurationSource> clasCfg = ConfigurationSource.listUrlSources("osf");
        allCfs.addAll(clasCfg);
        return this.loadFromConfigurationSources(allCfs).toArray(new ServiceMeta[0]);
    }
    
}
