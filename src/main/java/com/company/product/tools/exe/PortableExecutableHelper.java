package com.company.product.tools.exe;

import java.io.IOException;

/**
 * Идее - не реализовано
 * Помощник для портабельных *.exe приложений на Windows
 */
public class PortableExecutableHelper {

    /**
     * Empty entry point; it does nothing when run.
     */
    public static void main(String[] args) throws IOException {
    }
}
