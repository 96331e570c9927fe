package com.ixretia.wasp.management.console.web.config;

/**
 * WSDL Compiler configuration parameters for Management Console.
 */
public interface WSDLCompilerConfiguration {

    /**
     * Get WSDL Compiler configuration parameters.
     */
    WsdlCompiler getWsdlCompiler();

    /**
     * Set WSDL Compiler configuration parameters.
     */
    void setManagementConsole(WsdlCompiler aWsdlCompiler);

    /**
     * Create WSDL Compiler configuration parameters.
     */
    WsdlCompiler newWsdlCompiler();

    /**
     * Set on the outer interface through setManagementConsole, the setter paired with
     * getWsdlCompiler.
     */
    public interface WsdlCompiler {
        /**
         * Get output backends for WSDL Compiler.
         */
        OutputBackends getOutputBackends();

        /**
         * Set output backends for WSDL Compiler.
         */
        void setOutputBackends(OutputBackends aOutputBackends);

        /**
         * There are no add or factory methods, so the backend list changes only by replacing the
         * whole array.
         */
        public interface OutputBackends {
            /**
             * Get supported output backends for WSDL Compiler.
             */
            Backend[] getBackend();

            /**
             * Set supported output backends for WSDL Compiler.
             */
            void setBackend(Backend[] backend);
        }

        /**
         * Sibling of OutputBackends, nested directly in WsdlCompiler.
         */
        public interface Backend {
            /**
             * Get supported output backend type for WSDL Compiler.
             */
            String getType();

            /**
             * Set supported output backend type for WSDL Compiler.
             */
            void setType(String aType);
        }
    }
}
