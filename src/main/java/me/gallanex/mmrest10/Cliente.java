/*
 * Holds one private name field with no accessors or methods.
 */
package me.gallanex.mmrest10;

public class Cliente {

    private String nome;
}
