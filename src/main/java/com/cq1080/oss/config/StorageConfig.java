/*
 * Binds settings under the storage prefix, so that storage.local.storage-path and
 * storage.local.address fill the nested Local holder through its setters.
 */
package com.cq1080.oss.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "storage")
public class StorageConfig {
    /**
     * Created eagerly so getLocal never returns null; Spring fills its fields in place because
     * there is no setter for local.
     */
    private Local local = new Local();

    public Local getLocal() {
        return local;
    }

    public static class Local {
        private String storagePath;
        private String address;

        public String getStoragePath() {
            return storagePath;
        }

        public void setStoragePath(String storagePath) {
            this.storagePath = storagePath;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }
}
