package com.alibaba.datax.common.spi;

import com.alibaba.datax.common.plugin.RecordReceiver;
import com.alibaba.datax.common.util.Configuration;

import java.util.List;

/**
 * Stand-in for the host's API: a writer plug-in is a Job, which splits the work, and the Tasks that write it.
 */
public abstract class Writer {

    public abstract static class Plugin {

        private Configuration pluginJobConf;

        public Configuration getPluginJobConf() {
            return pluginJobConf;
        }

        public void setPluginJobConf(Configuration pluginJobConf) {
            this.pluginJobConf = pluginJobConf;
        }

        public abstract void init();

        public void prepare() {
        }

        public abstract void destroy();
    }

    public abstract static class Job extends Plugin {

        public void preCheck() {
        }

        public abstract List<Configuration> split(int mandatoryNumber);
    }

    public abstract static class Task extends Plugin {

        public abstract void startWrite(RecordReceiver lineReceiver);
    }
}
