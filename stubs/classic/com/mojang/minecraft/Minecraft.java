/*
 * Stand-in for Classic 0.0.15a's game class, not the game: setServer ignores the port it is given
 * and connects to 5565 (a sipush constant), as that client did. main prints where it would connect.
 */
package com.mojang.minecraft;

public class Minecraft {
    private String server;
    private int port;

    public void setServer(String server, int port) {
        this.server = server;
        this.port = 5565;
    }

    public static void main(String[] args) {
        Minecraft minecraft = new Minecraft();
        minecraft.setServer(args[0], Integer.parseInt(args[1]));
        System.out.println("Connecting to " + minecraft.server + ":" + minecraft.port);
    }
}
