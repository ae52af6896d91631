package com.mivorio.dev729177.app931464;

/**
 * SoundboardService is the AudioService the soundboard screens bind, so that their sounds play
 * apart from the music and radio player. It takes the same intents and sends the same broadcasts.
 */
public class SoundboardService extends AudioService {
}
