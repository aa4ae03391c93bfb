// Stand-in shader (stubs/toolchain).
