package com.eldanix.socket;

import org.springframework.stereotype.Component;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.TextWebSocketHandler;

@Component
public class ChatMessageHandler extends TextWebSocketHandler {

  private final OnlineUserService onlineUserService;

  public ChatMessageHandler(OnlineUserService onlineUserService) {
    this.onlineUserService = onlineUserService;
  }

  @Override
  public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) {
    // The client should respond to the ping with a "pong".
    String msg = (String) message.getPayload();
    if ("pong".equals(msg)) {
      // Look up the user associated with this session and notify the
      // OnlineUserService of the heartbeat.
      var userId = onlineUserService.getUserIdFromSessionId(session.getId());
      if (userId != null) {
        onlineUserService.handlePong(userId);
      }
    }
  }
}
